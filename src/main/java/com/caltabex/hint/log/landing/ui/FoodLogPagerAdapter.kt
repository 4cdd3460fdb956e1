/*
 * Supplies the pages of a ViewPager2. The page count comes from the tab list passed to setTabs,
 * while the fragment for each page depends only on its position.
 */
package com.caltabex.hint.log.landing.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.caltabex.hint.log.suggestions.FavoriteLoggedItemsFragment
import com.caltabex.hint.log.suggestions.FrequentlyLoggedItemsFragment
import com.caltabex.hint.log.suggestions.RecentlyLoggedItemsFragment

class FoodLogPagerAdapter(fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {

    private var tabs = mutableListOf<String>()
    fun setTabs(tabs: List<String>) {
        this.tabs.clear()
        this.tabs.addAll(tabs)
    }

    override fun getItemCount() = tabs.size

    /**
     * Position 0 gives frequent items and 1 gives recent items. Position 2, or any higher
     * position, gives favorites, whatever the tab titles are.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> FrequentlyLoggedItemsFragment()
        1 -> RecentlyLoggedItemsFragment()
        else -> FavoriteLoggedItemsFragment()
    }

}
