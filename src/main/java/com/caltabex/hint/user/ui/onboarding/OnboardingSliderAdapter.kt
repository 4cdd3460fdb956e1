/*
 * Supplies the onboarding pager's pages: ViewPager2 asks getItemCount for the page count and
 * createFragment for the page at each position. When the user name is already known, the info page
 * is dropped, so every later page moves one position earlier and the count is 8 instead of 9.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class OnboardingSliderAdapter(
    fa: FragmentActivity,
    private val hasUserName: Boolean,
) : FragmentStateAdapter(fa) {

    // The user info page is skipped when the user name is already known
    private var NO_OF_ONBOARDING_FRAGMENTS = if (hasUserName) 8 else 9

    override fun getItemCount(): Int = NO_OF_ONBOARDING_FRAGMENTS

    /**
     * Positions past the last explicit case fall to the else branch, so the final page (position
     * 7, or 8 without a user name) is the health conditions page.
     */
    override fun createFragment(position: Int): Fragment {
        val fragment = if (hasUserName) {
            NO_OF_ONBOARDING_FRAGMENTS = 8
            when (position) {
                0 -> UserInterestFragment()
                1 -> UserDOBFragment()
                2 -> UserGenderFragment()
                3 -> UserHeightFragment()
                4 -> UserWeightFragment()
                5 -> UserActivityLevelFragment()
                6 -> UserDietPreferenceFragment()
                else -> UserHealthConditionsFragment()
            }
        } else {
            when (position) {
                0 -> UserInfoFragment()
                1 -> UserInterestFragment()
                2 -> UserDOBFragment()
                3 -> UserGenderFragment()
                4 -> UserHeightFragment()
                5 -> UserWeightFragment()
                6 -> UserActivityLevelFragment()
                7 -> UserDietPreferenceFragment()
                else -> UserHealthConditionsFragment()
            }
        }
        // Each page gets its own pager position in its arguments under the "position" key.
        fragment.arguments = Bundle().apply { putInt("position", position) }
        return fragment
    }

}
