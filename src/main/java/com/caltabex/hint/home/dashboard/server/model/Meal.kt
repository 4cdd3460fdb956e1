/*
 * Holds per-meal Float values for breakfast, lunch, snacks and dinner, each nullable.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Meal (

	val breakfast : Float?,
	val lunch : Float?,
	val snacks : Float?,
    val dinner : Float?
)
