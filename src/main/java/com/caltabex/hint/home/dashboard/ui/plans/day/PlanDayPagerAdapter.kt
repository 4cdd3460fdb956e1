/*
 * Feeds a ViewPager2 one PlanDayFragment per CalendarDay, built on demand in createFragment.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.caltabex.hint.home.dashboard.ui.plans.day.model.CalendarDay

class PlanDayPagerAdapter(
    fragment: Fragment
): FragmentStateAdapter(fragment) {

    private val tabs = arrayListOf<CalendarDay>()

    /**
     * Replaces the whole list; the item count and the pages both follow it.
     */
    fun setTabs(tabs: List<CalendarDay>) {
        this.tabs.clear()
        this.tabs.addAll(tabs)
    }

    override fun getItemCount(): Int {
        return tabs.size
    }

    override fun createFragment(position: Int): Fragment {
        return PlanDayFragment.newInstance(tabs[position])
    }

}
