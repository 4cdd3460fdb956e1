/*
 * Carries current and goal calories plus carbohydrate, fat and protein percentages, all nullable
 * Floats.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Calories (

	val carbohydratesInpercentage : Float?,
	val current : Float?,
	val fatInPercentage : Float?,
	val goal : Float?,
	val proteinInPercentage : Float?
)
