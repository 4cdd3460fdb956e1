/*
 * Promo screen for plans that shows a spinner until the campaign status arrives. It then either
 * invites the user to register interest or says plans are unavailable. The campaign status sets
 * plansAvailable and the user's personal info sets userId, and each change reruns updateUI, which
 * chooses the texts and visibilities. Tapping the interest button stores a preference flag,
 * switches to the thanks view and, once personal info has loaded, posts it to the campaign API.
 * The flag keeps later visits in the communicated state.
 */
package com.caltabex.hint.home.dashboard.ui.plans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.user.ui.UserViewModel


class PlansPromoFragment : Fragment() {



    companion object {
        fun newInstance() = PlansPromoFragment()
        private const val PLANS_INTEREST_COMMUNICATED = "PLANS_INTEREST_COMMUNICATED"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plans_promo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts in the loading state, which also makes updateUI return early until the campaign
        // status arrives.
        requireView().findViewById<LinearLayout>(R.id.fragment_plans_promo_thanks_container).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.fragment_plans_promo_welcome_container).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.fragment_plans_promo_loading).visibility = View.VISIBLE
        var viewModel = ViewModelProvider(this)[CampaignsViewModel::class.java]
        var userViewModel = ViewModelProvider(this)[UserViewModel::class.java]
        // Null values are ignored, so userId only ever goes from null to a value.
        userViewModel.userPersonalIdLiveData.observe(viewLifecycleOwner) {
            if(it != null){
                userId = it
                updateUI()
            }
        }
        // While no personal info has arrived, userId stays null and updateUI keeps the interest
        // button hidden.
        runIfAuthenticated {
            userViewModel.getUserPersonalInfo(it)
        }
        viewModel.campaignStatusLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                plansAvailable = it
                // The spinner must be hidden before updateUI runs, or its loading check would
                // return early again.
                requireView().findViewById<ProgressBar>(R.id.fragment_plans_promo_loading).visibility = View.GONE
                requireView().findViewById<ScrollView>(R.id.fragment_plans_promo_welcome_container).visibility = View.VISIBLE
                updateUI()
            }
        }
        // This returns early here, since the spinner was just made visible.
        updateUI()
        requireView().findViewById<TextView>(R.id.fragment_plans_promo_interested_button).setOnClickListener {
            Preferences.setPrefValue(requireContext(), PLANS_INTEREST_COMMUNICATED, true)
            requireView().findViewById<ScrollView>(R.id.fragment_plans_promo_welcome_container).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_plans_promo_thanks_container).visibility = View.VISIBLE
            // Without personal info, the flag and the thanks view still change, but nothing is
            // posted.
            userId?.let {
                viewModel.postUserInterestForCampaign(it)
            }
        }
        viewModel.getPlansCampaignAvailability()
    }

    /**
     * These are set when the fragment is constructed, so onViewCreated already sees false and null
     * even though they are declared below it.
     */
    private var plansAvailable  = false
    private var userId : UserPersonalInfo? = null

    override fun onResume() {
        super.onResume()
        updateUI()
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, this.javaClass.simpleName)
    }

    private fun updateUI() {
        // onResume and the user observer can call this before the campaign status has arrived.
        if (requireView().findViewById<ProgressBar>(R.id.fragment_plans_promo_loading).visibility == View.VISIBLE) {
            return
        }
        // Once interest has been sent, the communicated title replaces the promo whatever the
        // campaign status is.
        if(Preferences.getPrefValue(requireContext(), PLANS_INTEREST_COMMUNICATED)) {
            requireView().findViewById<TextView>(R.id.fragment_plans_promo_interested_button).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.fragment_plans_promo_secondary_text).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.fragment_plans_promo_primary_text).setText(R.string.title_plans_promo_communicated)
        } else {
            requireView().findViewById<TextView>(R.id.fragment_plans_promo_primary_text).setText(if (plansAvailable) R.string.title_plans_promo else R.string.title_plans_promo_not_available)
            // For example, with plans available but no personal info yet, the promo title and
            // secondary text show and the button stays hidden until the user observer fires.
            requireView().findViewById<TextView>(R.id.fragment_plans_promo_interested_button).visibility = if (plansAvailable && userId != null) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.fragment_plans_promo_secondary_text).visibility = if (plansAvailable) View.VISIBLE else View.GONE
        }
    }
}
