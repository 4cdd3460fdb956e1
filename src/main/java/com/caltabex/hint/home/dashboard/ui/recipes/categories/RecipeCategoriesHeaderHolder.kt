/*
 * Holds one category header row, filling in its title and optional description in bind. Its
 * view-all button tracks the click and launches LogLandingActivity with the featured meal type and
 * the category's headerName. The click listener is attached once in init and reads categoryTag at
 * click time, so after recycling it uses whichever header was bound last.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType

import kotlinx.android.extensions.LayoutContainer

class RecipeCategoriesHeaderHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            layout,
            parent,
            false
        )
    ), LayoutContainer {
    /**
     * This stays empty until bind runs, so a click before then tracks and launches with an empty
     * tag.
     */
    private var categoryTag = ""
    /**
     * Returns itemView, so LayoutContainer view lookups search within this row.
     */
    override val containerView: View
        get() = itemView

    fun bind(model: RecipeCategoriesHeader) {
        categoryTag = model.headerName
        itemView.findViewById<TextView>(R.id.recipe_categories_header_title).text = model.title
        // An empty description is hidden with GONE, so it takes up no space; any other value is
        // shown.
        itemView.findViewById<TextView>(R.id.recipe_categories_header_desc).visibility =
            if (model.headerDescription.isEmpty()) View.GONE else View.VISIBLE
        itemView.findViewById<TextView>(R.id.recipe_categories_header_desc).text =
            model.headerDescription
    }

    init {
        // The listener is attached once here, and categoryTag is declared above this block, so it
        // is already initialised when the listener is created.
        itemView.findViewById<TextView>(R.id.recipe_categories_header_view_all)
            .setOnClickListener { view ->
                FeaturedRecipesTracker.trackRecipeTabFeaturedCategoryClicked(
                    itemView.context,
                    categoryTag
                )
                val context = view.context
                LogLandingActivity.launchActivity(context, MealType.MEAL_TYPE_FEATURED, categoryTag)
            }
    }

    companion object {
        private const val layout = R.layout.layout_recipe_categories_header
        const val type = R.layout.layout_recipe_categories_header
    }
}
