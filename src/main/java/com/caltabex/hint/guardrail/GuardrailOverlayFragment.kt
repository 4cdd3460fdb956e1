/*
 * Shows a full-screen overlay of guardrail cards for one feature location as a horizontal
 * RecyclerView. It is paired with a ViewPager2 of blank pages that only drives a DotsIndicator.
 * The host must implement GuardrailOverlayFragmentListener and be a FragmentActivity, and it is
 * told when the overlay goes away. While shown, the fragment recolours the status bar and listens
 * for local purchase-complete broadcasts; it restores the colour on detach and unregisters in
 * onDestroy. Row clicks come back through the GuardrailClickedListener methods, which either start
 * a free trial, open a paywall, or close the overlay by popping the back stack.
 */
package com.caltabex.hint.guardrail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class GuardrailOverlayFragment : Fragment(), GuardrailClickedListener {

    private var listener: GuardrailOverlayFragmentListener? = null
    /**
     * Captured in onViewCreated before the colour is overwritten, so onDetach can put it back; it
     * stays 0 if there was no window.
     */
    private var originalStatusBarColor: Int = 0

    companion object {
        /**
         * Held in the companion rather than in fragment arguments, so every instance shares it and
         * sees whatever the last newInstance call stored. A fragment the system recreates in a
         * fresh process sees null and builds no cards.
         */
        private var presentingLocation: GuardrailFeatureLocation? = null
        fun newInstance(
            location: GuardrailFeatureLocation
        ): GuardrailOverlayFragment {
            presentingLocation = location
            return GuardrailOverlayFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Failing here means listener is set for the whole attached lifetime.
        if (context is GuardrailOverlayFragmentListener) {
            listener = context as GuardrailOverlayFragmentListener
        } else {
            throw RuntimeException("$context must implement GuardRailListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_guardrail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window: Window? = activity?.window
        // This flag is needed for the statusBarColor set below to take effect.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Registered here and unregistered in onDestroy; either purchase action closes the
        // overlay.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            purchaseCompleteReceiver,
            IntentFilter().apply {
                addAction("PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN")
                addAction("PURCHASE_COMPLETE_GO_TO_PLANS_TAB")
            }
        )

        originalStatusBarColor = window?.statusBarColor ?: 0
        window?.statusBarColor = ContextCompat.getColor(requireContext(), R.color.guard_rail_background_color)

        presentingLocation?.let { featureLocation ->
            val guardrails = arrayListOf<Guardrail>()

            // Determine if free trial guardrail should be shown
            val isFreeTrialEnabled = FirebaseRemoteConfigManager.isGuardrailWithFreeTrialEnabled(featureLocation.value)

            // With the trial enabled for this location, only one trial card is shown; otherwise
            // the factory's list for the location is used.
            if (isFreeTrialEnabled) {
                // A stored start date of 0 means no trial has begun, and -1 is passed as the
                // remaining days in that case.
                val hasActiveTrial = Preferences.getFreeTrialStartDate(requireContext()) != 0L
                guardrails.add(GuardrailFactory.getGuardrailWithFreeTrial(
                    featureLocation,
                    FirebaseRemoteConfigManager.getGuardrailFreeTrialDuration(),
                    if (hasActiveTrial) {
                        Utils.guardrailFreeTrialRemainingDays(requireContext()).toInt()
                    } else {
                        -1
                    }
                ))
            } else {
                guardrails.addAll(GuardrailFactory.getGuardrailList(featureLocation))
            }

            // Set up RecyclerView
            GuardrailAdapter(this@GuardrailOverlayFragment).apply {
                submitList(guardrails)
                view.findViewById<RecyclerView>(R.id.guardrailList).adapter = this
            }

            view.findViewById<RecyclerView>(R.id.guardrailList).layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

            // The pages are empty Fragments; the pager exists so the DotsIndicator shows one dot
            // per guardrail, and its count must match guardrails.size.
            view.findViewById<ViewPager2>(R.id.guardrailListPager).adapter =
                object : FragmentStateAdapter(context as FragmentActivity) {

                    override fun createFragment(position: Int): Fragment {
                        return Fragment()
                    }

                    override fun getItemCount(): Int {
                        return guardrails.size
                    }
                }

            view.findViewById<DotsIndicator>(R.id.guardrailListIndicator).setViewPager2(view.findViewById(R.id.guardrailListPager))

            view.findViewById<RecyclerView>(R.id.guardrailList).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                    layoutManager?.let {
                        val firstCompletelyVisibleItemPosition = it.findFirstCompletelyVisibleItemPosition()
                        // findFirstCompletelyVisibleItemPosition returns -1 while no card is fully
                        // on screen mid-swipe, so the dots keep their last position. Once the
                        // second of three cards is fully in view, the pager moves to item 1 and
                        // the second dot is highlighted.
                        if (firstCompletelyVisibleItemPosition >= 0) {
                            view.findViewById<ViewPager2>(R.id.guardrailListPager).currentItem = firstCompletelyVisibleItemPosition
                        }
                    }
                }
            })
        }
    }

    override fun onDetach() {
        super.onDetach()

        // Runs on every detach, including back navigation, so the host hears of a dismissal even
        // when dismissGuardrailOverlay was not called.
        listener?.onGuardrailDismissed()
        listener = null
        val window: Window? = activity?.window
        window?.statusBarColor = originalStatusBarColor
    }

    override fun onSubscribeNowButtonClicked(guardrail: Guardrail) {
        // Used as an expression without else, so the when must name every GuardrailFeatureLocation
        // entry.
        val presenter: PaywallPresenter = when (guardrail.location) {
            GuardrailFeatureLocation.DIET_SUMMARY -> PaywallPresenter.DIET_SUMMARY_GUARDRAIL
            GuardrailFeatureLocation.PRO_WORKOUTS -> PaywallPresenter.PRO_WORKOUTS_GUARDRAIL
            GuardrailFeatureLocation.EDIT_GOALS -> PaywallPresenter.EDIT_GOALS_GUARDRAIL
        }
        // Tapping a trial card before any trial has started records the current time as the start
        // and closes the overlay without a paywall. Any other tap, including on a trial card once
        // a trial exists, opens the paywall for the card's tier, defaulting to Pro.
        if (guardrail.isFreeTrial && Preferences.getFreeTrialStartDate(requireContext()) == 0L) {
            Preferences.setFreeTrialStartDate(requireContext(), System.currentTimeMillis())

            val params: Map<String, String> = mapOf(
                    TrackingEventParamKey.TIER_TYPE.value to (guardrail.paywallType?.name ?: "Pro"),
                    TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
                    TrackingEventParamKey.LOCATION.value to guardrail.location.value,
                    TrackingEventParamKey.GUARDRAIL_FREE_TRIAL_STATUS.value to Utils.getGuardrailFreeTrialStatus()
            )
            CommonEventsTracker.logCustomEvent(requireContext(), "guardrail_free_trial_activated", params)

            dismissGuardrailOverlay()
        } else {
            Utils.presentPaywall(requireContext(), guardrail.paywallType ?: PaywallType.Pro, false, presenter)
        }
    }

    override fun onCloseButtonClicked(guardrail: Guardrail) {
        dismissGuardrailOverlay()
    }

    interface GuardrailOverlayFragmentListener {
        fun onGuardrailDismissed()
    }

    private fun dismissGuardrailOverlay() {
        // popBackStack throws IllegalStateException once the manager has saved its state, so the
        // pop is skipped then, but the listener is still notified.
        if (!parentFragmentManager.isStateSaved) {
            parentFragmentManager.popBackStack()
        }

        listener?.onGuardrailDismissed()
    }

    private val purchaseCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("GuardrailOverlayFragment", "onReceive: ${intent.action}")
            when (intent.action) {
                "PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN",
                "PURCHASE_COMPLETE_GO_TO_PLANS_TAB" -> {
                    dismissGuardrailOverlay()
                }

                else ->
                    Log.d("GuardrailOverlayFragment", "received unsupported action: ${intent.action}")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // requireContext still works here because onDetach runs after onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(purchaseCompleteReceiver)
    }
}
