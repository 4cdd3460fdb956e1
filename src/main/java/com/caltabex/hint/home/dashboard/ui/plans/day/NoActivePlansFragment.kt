/*
 * Inflates a promo layout, makes its welcome scroll container visible and wires its button to ask
 * the hosting activity to switch tabs. A screen-view event is logged each time the fragment
 * resumes, with the host activity's class name and this fragment's class name. The fragment keeps
 * no state, so newInstance simply constructs it.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.home.ui.INavigateToTabListener

class NoActivePlansFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        // Logging here instead of in onCreateView means each return to the foreground, such as
        // coming back from another screen, records a new view event.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_no_active_plans_promo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The container is set visible in code whatever visibility the layout declares.
        requireView().findViewById<ScrollView>(R.id.fragment_no_plans_promo_welcome_container).visibility =
            View.VISIBLE

        // The host is reached through a nullable cast, so if the activity does not implement
        // INavigateToTabListener the click does nothing.
        requireView().findViewById<TextView>(R.id.fragment_no_plans_promo_interested_button)
            .setOnClickListener {
                (activity as? INavigateToTabListener)?.navigateToTab("Plans_Fragment_Tag")
            }
    }


    companion object {
        fun newInstance(): NoActivePlansFragment {
            return NoActivePlansFragment()

        }
    }
}
