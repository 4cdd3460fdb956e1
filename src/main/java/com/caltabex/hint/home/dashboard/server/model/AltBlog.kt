package com.caltabex.hint.home.dashboard.server.model

/**
 * Unlike Blog, this has a description and no id, and spells it imageURL.
 */
data class AltBlog (

	val url : String?,
	val title : String?,
	val description : String?,
	val imageURL : String?

)
