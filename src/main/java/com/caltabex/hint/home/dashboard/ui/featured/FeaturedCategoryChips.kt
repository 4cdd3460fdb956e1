/*
 * Diff item for a row of category chips: the diff treats two rows as one item when their category
 * counts match, and as unchanged only when the lists are equal.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.recipes.categories.IRecipeCategoriesListItem

/**
 * A list of chips to select one of [categories].
 */
class FeaturedCategoryChips(val categories: List<String>) : IRecipeCategoriesListItem {

    override fun areItemsSame(model: IDiffCompare): Boolean {
        return model is FeaturedCategoryChips &&
                categories.size == model.categories.size
    }

    override fun areContentsSame(model: IDiffCompare): Boolean {
        // Unchecked cast, so any other model type throws ClassCastException.
        val chips = model as FeaturedCategoryChips
        return categories == chips.categories
    }
}
