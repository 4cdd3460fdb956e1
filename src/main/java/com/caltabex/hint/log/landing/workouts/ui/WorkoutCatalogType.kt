/*
 * Defines two workout catalog types, FREE and PRO, with no extra data.
 */
package com.caltabex.hint.log.landing.workouts.ui

enum class WorkoutCatalogType {
    FREE, PRO
}
