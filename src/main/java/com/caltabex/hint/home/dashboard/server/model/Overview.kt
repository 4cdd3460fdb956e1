/*
 * Combines nutrient Progress with per-meal Meal values; either may be null.
 */
package com.caltabex.hint.home.dashboard.server.model

    data class Overview(
        val progress: Progress?,
        val meals: Meal?
    )
