/*
 * Inflates a static insights promo layout. Each time the fragment resumes, it logs a screen-view
 * event with the host activity's class name and its own.
 */
package com.caltabex.hint.home.dashboard.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker

class InsightsPromoFragment : Fragment() {

    companion object {
        fun newInstance(): InsightsPromoFragment {
            return InsightsPromoFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_insights_promo, container, false
        )
    }

    override fun onResume() {
        super.onResume()

        // The event is logged in onResume, so coming back to this screen counts as a new view.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName ,this::class.java.simpleName)
    }
}
