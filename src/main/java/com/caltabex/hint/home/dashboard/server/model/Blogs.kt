/*
 * Groups a titled list of Blog entries; either field may be null.
 */
package com.caltabex.hint.home.dashboard.server.model

data class Blogs (

	val items : List<Blog>?,
	val title : String?
)
