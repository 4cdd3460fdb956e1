/*
 * Current and goal water values as nullable Floats, shaped like Data.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Water (

	val current : Float?,
	val goal : Float?
)
