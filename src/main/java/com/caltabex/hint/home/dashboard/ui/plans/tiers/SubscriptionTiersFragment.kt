/*
 * Shows the subscription tiers that the view model fetches as a vertical list, with a progress bar
 * that stays visible until either tier data or an error message arrives. onViewCreated registers
 * both observers, shows the spinner, requests the fetch with an access token and logs a
 * screen-view event. Each response is mapped into list items for a new adapter. The adapter
 * reports taps back to this fragment, which opens tier details or a paywall.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.tiers.details.SubscriptionTierDetailsActivity
import com.caltabex.hint.tracking.TrackingEventParamKey

class SubscriptionTiersFragment: Fragment(), ISubscriptionTierListener {

    /**
     * Nullable until onViewCreated; ViewModelProvider(this) scopes it to this fragment, so it
     * outlives configuration changes.
     */
    var viewModel: SubscriptionTiersViewModel? = null

    companion object {
        fun newInstance() = SubscriptionTiersFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscription_tiers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this).get(SubscriptionTiersViewModel::class.java)
        // Null responses are skipped, so the spinner stays up until real data or an error arrives.
        viewModel?.subscriptionTiersLiveData?.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            requireView().findViewById<ProgressBar>(R.id.fragment_subscription_tiers_loading).visibility = View.GONE
            val items: ArrayList<SubscriptionTierItem> = arrayListOf()
            // Maps each tier one-to-one into a SubscriptionTierItem, so three tiers in the
            // response give three rows.
            it.tiers.forEach {
                items.addAll(listOf(
                    SubscriptionTierItem(
                        id = it.id,
                        headline = it.headline,
                        description = it.description,
                        imageUrl = it.imageUrl,
                        productIds = it.productIds,
                        type = it.type,
                        typeTitle = it.typeTitle,
                        typeDescription = it.typeDescription,
                    )
                ))
            }
            // A fresh adapter is built on every emission, with this fragment passed as the click
            // listener.
            val adapter = SubscriptionTiersAdapter(this)
            adapter.items = items
            requireView().findViewById<RecyclerView>(R.id.fragment_subscription_tiers_list_view).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.fragment_subscription_tiers_list_view).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        }

        // Null messages are ignored; a non-null one hides the spinner and is shown as a short
        // toast.
        viewModel?.subscriptionTiersErrorLiveData?.observe(viewLifecycleOwner) {errorMessage ->
            errorMessage?.let {
                requireView().findViewById<ProgressBar>(R.id.fragment_subscription_tiers_loading).visibility = View.GONE
                Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
            }
        }

        requireView().findViewById<ProgressBar>(R.id.fragment_subscription_tiers_loading).visibility = View.VISIBLE
        // The fetch is issued from the runIfAuthenticated callback, using the token it supplies.
        runIfAuthenticated { token ->
            viewModel?.fetchSubscriptionTiers(token)
        }

        CommonEventsTracker.logCustomEvent(
            context = requireContext(),
            eventName = "subscription_tier_screen_viewed",
            eventParams = mapOf(
                TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
            )
        )
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The cast assumes the adapter only passes SubscriptionTierItem instances; any other
     * ISubscriptionTierItem would throw ClassCastException.
     */
    override fun onSubscriptionTierClicked(tier: ISubscriptionTierItem) {
        // Launch Subscription Tier Details Activity
        SubscriptionTierDetailsActivity.launchActivity(
            context = requireContext(),
            subscriptionTierItem = (tier as SubscriptionTierItem)
        )
        CommonEventsTracker.logCustomEvent(
            context = requireContext(),
            eventName = "subscription_tier_selected",
            eventParams = mapOf(
                "tier_type" to tier.type.lowercase()
            )
        )
    }

    /**
     * The tier type is lowercased before matching, so "Premium" maps to the Premium paywall, and
     * any other value, such as "pro", falls back to Pro.
     */
    override fun onSubscriptionTierSubscribeClicked(tier: ISubscriptionTierItem) {
        Utils.presentPaywall(
            context = requireContext(),
            paywallType = when (tier.type.lowercase()) {
                "premium" -> PaywallType.Premium
                else -> PaywallType.Pro
            },
            personalize = false,
            presenter = PaywallPresenter.TIERS_COLLECTION
        )
    }
}
