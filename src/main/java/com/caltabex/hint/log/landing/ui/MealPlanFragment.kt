/*
 * Fragment whose only behaviour is reporting a screen-view event, naming host activity and itself,
 * on every resume.
 */
package com.caltabex.hint.log.landing.ui

import androidx.fragment.app.Fragment

import com.caltabex.hint.common.CommonEventsTracker

class MealPlanFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
    }
}
