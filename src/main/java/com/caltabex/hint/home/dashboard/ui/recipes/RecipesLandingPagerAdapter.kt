/*
 * Supplies ViewPager2 with the recipes tab fragments: the page count follows the labels given to
 * setTabs, while the content of each page is fixed by its position.
 */
package com.caltabex.hint.home.dashboard.ui.recipes

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.caltabex.hint.home.dashboard.ui.recipes.categories.RecipeCategoriesFragment
import com.caltabex.hint.home.dashboard.ui.recipes.favorites.FavoriteRecipesFragment
import com.caltabex.hint.home.dashboard.ui.recipes.userrecipes.UserRecipesFragment

class RecipesLandingPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private var tabs = ArrayList<String>()

    /**
     * Copies into its own list, so later changes to the caller's list do not alter the count; the
     * caller must still notify the adapter.
     */
    fun setTabs(tabs: List<String>) {
        this.tabs.clear()
        this.tabs.addAll(tabs)
    }

    override fun getItemCount(): Int = tabs.size

    /**
     * Any position past 2 also gets a categories fragment.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> RecipeCategoriesFragment.newInstance()
        1 -> FavoriteRecipesFragment.newInstance()
        2 -> UserRecipesFragment.newInstance()
        else -> RecipeCategoriesFragment.newInstance()
    }
}
