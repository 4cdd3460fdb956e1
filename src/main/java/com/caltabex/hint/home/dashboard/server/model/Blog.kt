/*
 * Holds one blog link's URL, title, description and image URL, each possibly null.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Blog (

	val id : String?,
	val imageUrl : String?,
	val subtitle : String?,
	val title : String?,
	val url : String?
)
