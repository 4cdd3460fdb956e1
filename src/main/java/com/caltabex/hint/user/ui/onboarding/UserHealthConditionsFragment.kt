/*
 * Shows a wrapping grid of health-condition choices during onboarding, with the choices taken from
 * remote config according to the profile's gender. onViewCreated fetches the activity-scoped
 * OnboardingViewModel, builds the list, and hands both to HealthConditionsAdapter.
 * hasAllDetailsToProceedNext then reads the profile's healthConditions back to decide whether the
 * user may go on to the next step.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import com.google.android.flexbox.FlexboxLayoutManager

class UserHealthConditionsFragment : Fragment(), IMoveNextListener {

    /**
     * Null until onViewCreated runs, and stays null when the fragment has no activity.
     */
    var onboardingViewModel: OnboardingViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_health_conditions, container, false)
        return view
    }

    override fun getTrackingLocationName(): String {
        return ""
    }

    override fun hasAllDetailsToProceedNext(): Boolean {
        // Returns false when the view model, the profile or the list is null, and when the list is
        // empty.
        return !(onboardingViewModel?.userProfile?.healthConditions.isNullOrEmpty())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the same instance and profile are shared with the other
        // onboarding fragments.
        onboardingViewModel = activity?.let { ViewModelProvider(it).get(OnboardingViewModel::class.java) }
        val layoutManager = FlexboxLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.health_conditions_container).layoutManager = layoutManager
        val newItems = generateItemList()
        val adapter = HealthConditionsAdapter(newItems, onboardingViewModel)
        requireView().findViewById<RecyclerView>(R.id.health_conditions_container).adapter = adapter
    }

    private fun generateItemList(): List<String> {
        val userGender = onboardingViewModel?.userProfile?.gender?.lowercase()
        // Any gender other than male after lowercasing, including null, gets the female list. A
        // missing config or key gives an empty list.
        val items = if (userGender == "male") {
            FirebaseRemoteConfigManager.getOnBoardingValues()?.healthConditions?.get("male") ?: emptyList()
        } else {
            FirebaseRemoteConfigManager.getOnBoardingValues()?.healthConditions?.get("female") ?: emptyList()
        }
        return items
    }
}
