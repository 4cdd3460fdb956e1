/*
 * Supplies a ViewPager2 with fragments from a list replaced through setFragmentList. The page
 * count follows the list size, and each position returns the stored fragment.
 */
package com.caltabex.hint.intro

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class IntroSliderAdapter (fa: FragmentActivity) : FragmentStateAdapter(fa) {

    private var fragmentList : MutableList<Fragment> = ArrayList()

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    override fun createFragment(position: Int): Fragment = fragmentList[position]

    fun setFragmentList(list: List<Fragment>) {
        fragmentList.clear()
        fragmentList.addAll(list)
        // Makes the pager re-read the count and pages after the list is swapped.
        notifyDataSetChanged()
    }
}
