/*
 * Holds a greeting's title and subtitle, each possibly null.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Greetings (

	val subtitle : String?,
	val title : String?
)
