/*
 * Supplies the pages for a ViewPager2. The page count follows the list given to setTabs, while a
 * page's content depends only on its position: 0 is recent, 1 is the FREE catalog, 2 is the PRO
 * catalog, and any later position is favorites.
 */
package com.caltabex.hint.log.landing.workouts.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class WorkoutsLogPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private val tabs = mutableListOf<String>()

    fun setTabs(tabs: List<String>) {
        // The list is replaced, not appended to; for example, five tabs give five pages, with
        // positions 3 and 4 both showing favorites.
        this.tabs.clear()
        this.tabs.addAll(tabs)
    }

    override fun getItemCount(): Int = tabs.size

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> RecentWorkoutsFragment()
            1 -> {
                WorkoutsCatalogFragment.newInstance(WorkoutCatalogType.FREE)
            }
            2 -> {
                WorkoutsCatalogFragment.newInstance(WorkoutCatalogType.PRO)
            }
            else -> FavoriteWorkoutsFragment()
        }
    }
}
