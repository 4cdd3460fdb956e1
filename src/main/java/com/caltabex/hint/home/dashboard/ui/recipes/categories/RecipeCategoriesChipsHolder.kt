/*
 * Row holding a horizontally scrolling group of category chips; tapping a chip opens
 * LogLandingActivity with the featured meal type and that category. Each bind rebuilds the chips
 * from the model. The first scroll of the row is tracked at most once for each holder instance, so
 * a recycled holder does not report again.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedCategoryChips
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType
import com.google.android.material.chip.Chip
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_recipe_categories_chips_list.view.*

class RecipeCategoriesChipsHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    companion object {
        private const val layout = R.layout.layout_recipe_categories_chips_list
        /**
         * The layout resource id doubles as the view type, keeping it distinct from holders that
         * use other layouts.
         */
        const val type: Int = layout
    }

    // Lives as long as this holder and is never reset in bind.
    private var trackedScrollAlready = false
    override val containerView: View
        get() = itemView

    fun bind(model: FeaturedCategoryChips) {
        // Holders are reused across binds, so old chips are removed first; otherwise each bind
        // would append another full set.
        itemView.category_picker_filter_chip_group.removeAllViews()
        model.categories.forEach { category ->
            val chip = Chip(itemView.context)
            chip.text = category
            chip.setOnClickListener {
                LogLandingActivity.launchActivity(it.context, MealType.MEAL_TYPE_FEATURED, category)
            }
            itemView.category_picker_filter_chip_group.addView(chip)
        }

        // Replaced on every bind; it fires on each scroll change, but the flag lets only the first
        // one be reported.
        itemView.category_picker_filter_chip_group_scroll_view.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (!trackedScrollAlready) {
                trackedScrollAlready = true
                FeaturedRecipesTracker.trackRecipeTabFeaturedCategoriesChipsScrolled(this.itemView.context)
            }
        }

    }
}
