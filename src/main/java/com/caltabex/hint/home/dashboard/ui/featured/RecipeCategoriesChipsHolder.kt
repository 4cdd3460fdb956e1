/*
 * Renders the category chip row. Each bind rebuilds one chip per category name, and tapping a chip
 * opens the log landing screen for featured meals with that name. The first scroll of the row is
 * reported to the featured recipes tracker once per holder.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType
import com.google.android.material.chip.Chip

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_recipe_categories_chips_list.view.*

    class RecipeCategoriesChipsHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)),
    LayoutContainer {

    companion object {
        private val layout: Int = R.layout.layout_recipe_categories_chips_list
        val type: Int = R.layout.layout_recipe_categories_chips_list
    }

    // Kept across rebinds, so a recycled holder reports at most one scroll even when it shows new
    // data.
    private var trackedScrollAlready: Boolean = false

    override val containerView: View
        get() = itemView

    fun bind(model: FeaturedCategoryChips) {
        // A rebind replaces the chips of the previous bind.
        itemView.category_picker_filter_chip_group.removeAllViews()
        model.categories.forEach {
            val chip = Chip(itemView.context)
            chip.text = it
            chip.setOnClickListener {view ->
                LogLandingActivity.launchActivity(view.context,MealType.MEAL_TYPE_FEATURED,it)
            }
            itemView.category_picker_filter_chip_group.addView(chip)
        }
        // The listener is replaced on every bind rather than added, so rebinding does not stack
        // tracking calls.
        itemView.category_picker_filter_chip_group_scroll_view.setOnScrollChangeListener { _, _, _, _, _ ->
            if (!trackedScrollAlready) {
                trackedScrollAlready = true
                FeaturedRecipesTracker.trackRecipeTabFeaturedCategoriesChipsScrolled(itemView.context)
            }
        }
    }
}
