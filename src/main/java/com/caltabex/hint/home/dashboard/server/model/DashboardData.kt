/*
 * Aggregates the nullable dashboard sections; quickActions alone is a var, so it can be reassigned
 * after construction, unlike the val fields.
 */
package com.caltabex.hint.home.dashboard.server.model

import com.caltabex.hint.log.server.model.RecipeCategory

data class DashboardData (

	val blogs : List<Blogs>?,
	val greetings : Greetings?,
	val overview : Overview?,
    val promotionBanners : List<PlansPromo>?,
	val sectionsOrder : List<String>?,
	val featuredRecipes : List<RecipeCategory>?,
	var quickActions: List<QuickAction>?,
)
