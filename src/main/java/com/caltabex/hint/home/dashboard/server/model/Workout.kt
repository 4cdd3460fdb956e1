/*
 * Current and goal workout values, nullable Doubles unlike Data's Floats.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Workout(
    val current: Double?,
    val goal: Double?
)
