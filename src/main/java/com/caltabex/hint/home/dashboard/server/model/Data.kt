/*
 * Pairs a current value with its goal, both nullable Floats.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Data (
    val current : Float?,
    val goal : Float?
)
