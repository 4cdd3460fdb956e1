/*
 * A ViewPager2 adapter for the food details tabs. The page count follows the stored tab list, and
 * the page fragment is picked by position: 0 gives basic info, 1 gives ingredients, and any later
 * position gives instructions.
 */
package com.caltabex.hint.log.landing.ui.details

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.caltabex.hint.log.landing.ui.details.ingredients.FoodDetailsIngredientsFragment
import com.caltabex.hint.log.landing.ui.details.ingredients.FoodDetailsInstructionsFragment

class FoodDetailsPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private val tabs = arrayListOf<String>()

    /**
     * Copies the given titles into the adapter's own list, so later changes to the caller's list
     * do not alter the page count.
     */
    fun setTabs(tabs: List<String>) {
        this.tabs.clear()
        this.tabs.addAll(tabs)
    }

    override fun getItemCount() = tabs.size
    override fun createFragment(position: Int): Fragment {
        return when (position){
            0 -> {
                FoodDetailsBasicInfoFragment()
            }
            1 -> {
               FoodDetailsIngredientsFragment()
            }
            else -> {
                FoodDetailsInstructionsFragment()
            }
        }
    }
}
