/*
 * Holds the same four nullable meal Floats as Meal, but destructuring order differs.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Meals (

	val breakfast : Float?,
    val dinner : Float?,
	val lunch : Float?,
	val snacks : Float?,
)
