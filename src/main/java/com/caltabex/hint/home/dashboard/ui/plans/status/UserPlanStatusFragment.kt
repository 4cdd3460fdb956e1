/*
 * Shows a user's plan progress as a timeline, or hands the plan-status decision to its host. On
 * view creation it shows a spinner, observes two view models, and requests personal info and plan
 * status with the value given to the runIfAuthenticated block. When a status arrives, the
 * subscription checks pick the path. A premium user with pending steps sees a timeline of
 * completed and then pending steps, and every other case goes to IUserPlanStatusListener as one of
 * the four SubscriptionAndPlanStatus values. refresh repeats the same requests, and the observers
 * registered in onViewCreated handle their results.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.UserPersonalInfo
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.UserPlanStatus
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.caltabex.hint.user.ui.UserViewModel

class UserPlanStatusFragment : Fragment() {
    /**
     * Set only in onAttach, and only when the host context implements the interface. Otherwise
     * every status report below is skipped.
     */
    private var userPlanStatusListener: IUserPlanStatusListener? = null
    /**
     * Holds the latest non-null personal info. presentTimeline reads it for the draft step's
     * contact line, so that line is missing if the status arrives before the personal info.
     */
    private var userPersonalInfo: UserPersonalInfo? = null
    /**
     * Both view models are assigned in onViewCreated and stay null before then, so the safe calls
     * on them do nothing earlier.
     */
    var viewModel: UserPlanStatusViewModel? = null
    var userViewModel: UserViewModel? = null

    companion object {
        fun newInstance(): UserPlanStatusFragment {
            return UserPlanStatusFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IUserPlanStatusListener) {
            userPlanStatusListener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_plan_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        userViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
        userViewModel?.userPersonalIdLiveData?.observe(viewLifecycleOwner) { personalInfo ->
            personalInfo?.let {
                userPersonalInfo = it
            }
        }
        // Personal-info errors only show a toast; the spinner, header and list are left as they
        // are.
        userViewModel?.getUserInfoErrorLiveData?.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let {
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel = ViewModelProvider(this).get(UserPlanStatusViewModel::class.java)
        viewModel?.userPlanStatusLiveData?.observe(viewLifecycleOwner) { userPlanStatus ->
            userPlanStatus?.let {
                // A successful status hides the spinner, but the header and list become visible
                // only if presentTimeline runs.
                requireView().findViewById<ProgressBar>(R.id.fragment_user_plan_status_loading).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.fragment_user_plan_status_list_view).layoutManager =
                    LinearLayoutManager(requireContext())
                // Premium is checked before pro, so a user with both takes the premium path. Only
                // premium users with pending steps get the timeline.
                if (PurchasesManager.hasActivePremiumSubscription()) {
                    Log.i("UserPlanStatusFragment", "hasActivePremiumSubscription")
                    if (userPlanStatus.status.pendingSteps.isNotEmpty()) {
                        Log.i("UserPlanStatusFragment", "has pending steps")
                        presentTimeline(userPlanStatus)
                        // The if above guarantees a non-empty list. The last pending step is
                        // logged as the latest status: pending [EXPERT_ASSIGNED, PLAN_IN_DRAFT]
                        // logs PLAN_IN_DRAFT.
                        CommonEventsTracker.logCustomEvent(
                            requireContext(),
                            "user_plan_status_screen_viewed",
                            mapOf(
                                TrackingEventParamKey.TIER_TYPE.value to PaywallType.Premium.value,
                                TrackingEventParamKey.LAST_STATUS.value to userPlanStatus.status.pendingSteps.last()
                            )
                        )
                    } else {
                        Log.i("UserPlanStatusFragment", "no pending steps")
                        // The elvis fallback runs when planDay or its name is null, which reports
                        // no active plan. If the listener is null, both calls are skipped.
                        getActivePlanName(userPlanStatus)?.let { activePlanName ->
                            userPlanStatusListener?.handlePlanStatus(
                                SubscriptionAndPlanStatus.SUBSCRIPTION_AND_ACTIVE_PLAN,
                                activePlanName
                            )
                        } ?: userPlanStatusListener?.handlePlanStatus(
                            SubscriptionAndPlanStatus.SUBSCRIPTION_AND_NO_ACTIVE_PLAN,
                            null
                        )
                    }
                } else if (PurchasesManager.hasActiveProSubscription()) {
                    // Pro users never see the timeline: their pending steps are ignored and only
                    // whether a plan is named is reported.
                    Log.i("UserPlanStatusFragment", "hasActiveProSubscription")
                    getActivePlanName(userPlanStatus)?.let { activePlanName ->
                        userPlanStatusListener?.handlePlanStatus(
                            SubscriptionAndPlanStatus.SUBSCRIPTION_AND_ACTIVE_PLAN,
                            activePlanName
                        )
                    } ?: userPlanStatusListener?.handlePlanStatus(
                        SubscriptionAndPlanStatus.SUBSCRIPTION_AND_NO_ACTIVE_PLAN,
                        null
                    )
                } else {
                    Log.i("UserPlanStatusFragment", "no subscription")
                    // Without a subscription, the same plan-name test chooses between the two
                    // NO_SUBSCRIPTION values.
                    getActivePlanName(userPlanStatus)?.let { activePlanName ->
                        userPlanStatusListener?.handlePlanStatus(
                            SubscriptionAndPlanStatus.NO_SUBSCRIPTION_AND_ACTIVE_PLAN,
                            activePlanName
                        )
                    } ?: userPlanStatusListener?.handlePlanStatus(
                        SubscriptionAndPlanStatus.NO_SUBSCRIPTION_AND_NO_ACTIVE_PLAN,
                        null
                    )
                }
            }
        }
        // A failed status fetch hides the spinner, header and list, leaving only the toast.
        viewModel?.userPlanStatusErrorLiveData?.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let {
                requireView().findViewById<ProgressBar>(R.id.fragment_user_plan_status_loading).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.fragment_user_plan_status_header).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.fragment_user_plan_status_list_view).visibility =
                    View.GONE
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            }
        }
        // This is the state before any result: spinner shown, header and list hidden until an
        // observer changes them.
        requireView().findViewById<ProgressBar>(R.id.fragment_user_plan_status_loading).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.fragment_user_plan_status_header).visibility =
            View.GONE
        requireView().findViewById<RecyclerView>(R.id.fragment_user_plan_status_list_view).visibility =
            View.GONE
        // Both requests use the value passed into this block. Their results arrive through the
        // observers registered above, which is why those are set up first.
        this.runIfAuthenticated {
            userViewModel?.getUserPersonalInfo(it)
            viewModel?.fetchUserPlanStatus(System.currentTimeMillis(), it)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Builds one row per step, completed steps first and then pending steps, each in the order
     * received, and installs a new adapter. Example: completed [SUBSCRIBED, EXPERT_ASSIGNED] and
     * pending [PLAN_IN_DRAFT] give three rows, where the second carries the assigned expert and
     * the third the contact line.
     */
    private fun presentTimeline(userPlanStatus: UserPlanStatus) {
        requireView().findViewById<TextView>(R.id.fragment_user_plan_status_header).visibility =
            View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.fragment_user_plan_status_list_view).visibility =
            View.VISIBLE
        val items: MutableList<UserPlanStatusItem> = mutableListOf()
        // Only the EXPERT_ASSIGNED step carries expert info, and completed rows never carry
        // contact info.
        userPlanStatus.status.completedSteps.forEach { step ->
            val expertInfo =
                if (step == "EXPERT_ASSIGNED") userPlanStatus.assignedExpertInfo else null
            val contactInfo = null
            items.add(
                UserPlanStatusItem(
                    getStringFromResourceForStep(step),
                    completed = true,
                    step = step,
                    expertInfo = expertInfo,
                    contactInfo = contactInfo
                )
            )
        }
        userPlanStatus.status.pendingSteps.forEach { step ->
            val expertInfo = null
            // Contact info is set only for a pending PLAN_IN_DRAFT step once personal info has
            // loaded. It uses the phone number if present, else the email, else an empty string.
            val contactInfo =
                if (step == "PLAN_IN_DRAFT" && userPersonalInfo != null) userPersonalInfo?.let {
                    it.phoneNumber ?: it.emailId ?: ""
                } else null
            items.add(
                UserPlanStatusItem(
                    getStringFromResourceForStep(step),
                    completed = false,
                    step = step,
                    expertInfo = expertInfo,
                    contactInfo = contactInfo
                )
            )
        }
        // A new adapter is created on each call, so its first items assignment takes the
        // full-reload path rather than a diff.
        val adapter = UserPlanStatusAdapter()
        requireView().findViewById<RecyclerView>(R.id.fragment_user_plan_status_list_view).adapter =
            adapter
        adapter.items = items
    }

    /**
     * Must be called while the view exists, since requireView throws otherwise. It hides only the
     * header, not the list, so existing rows stay visible until a new result arrives.
     */
    fun refresh() {
        requireView().findViewById<ProgressBar>(R.id.fragment_user_plan_status_loading).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.fragment_user_plan_status_header).visibility =
            View.GONE
        this.runIfAuthenticated {
            userViewModel?.getUserPersonalInfo(it)
            viewModel?.fetchUserPlanStatus(System.currentTimeMillis(), it)
        }
    }

    /**
     * Unknown step codes map to an empty title rather than failing.
     */
    private fun getStringFromResourceForStep(step: String): String {
        return when (step) {
            "PLAN_APPROVED" -> getString(R.string.user_plan_status_plan_approved)
            "SUBSCRIBED" -> getString(R.string.user_plan_status_subscribed)
            "PLAN_ACTIVE" -> getString(R.string.user_plan_status_plan_active)
            "EXPERT_ASSIGNED" -> getString(R.string.user_plan_status_expert_assigned)
            "PLAN_IN_DRAFT" -> getString(R.string.user_plan_status_plan_in_draft)
            else -> ""
        }
    }

    /**
     * Returns null when planDay or its name is null, and callers treat null as no active plan.
     */
    private fun getActivePlanName(userPlanStatus: UserPlanStatus): String? {
        return userPlanStatus.planDay?.name
    }
}
