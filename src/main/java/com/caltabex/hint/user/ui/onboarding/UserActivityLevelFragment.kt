/*
 * Onboarding page where the user picks an activity level: sedentary, moderate or high. Each option
 * row's click handler writes the level into the userProfile of the activity-scoped
 * OnboardingViewModel, marks only that row selected and reports the choice to
 * OnboardingEventsTracker. Once the handlers are set, the stored level is replayed with a
 * simulated click, so coming back to the page restores the highlight. Through IMoveNextListener
 * the page reports its tracking label and always allows moving on.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel

class UserActivityLevelFragment : Fragment(), IMoveNextListener {

    /**
     * This stays null until onViewCreated, and stays null if there is no activity; in that case
     * clicks still change the selection and send tracking events but store nothing.
     */
    var onboardingViewModel: OnboardingViewModel? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_activity_level, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping the ViewModel to the activity gives all onboarding pages one shared instance,
        // and so one shared userProfile.
        onboardingViewModel = activity?.let { ViewModelProvider(it) }?.get(OnboardingViewModel::class.java)
        // The stored strings differ from the view ids: the row with the low id stores "sedentary".
        requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_high)
            .setOnClickListener {
                onboardingViewModel?.userProfile?.activityLevel = "high"
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_low).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_moderate).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_high).isSelected = true
                requireView().findViewById<TextView>(R.id.onboarding_user_activity_level_high_text).isSelected = true
                OnboardingEventsTracker.trackActivitylevelTapped("high")
            }
        requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_low)
            .setOnClickListener {
                onboardingViewModel?.userProfile?.activityLevel = "sedentary"
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_low).isSelected = true
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_moderate).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_high).isSelected = false
                OnboardingEventsTracker.trackActivitylevelTapped("sedentary")
            }
        requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_moderate)
            .setOnClickListener {
                onboardingViewModel?.userProfile?.activityLevel = "moderate"
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_low).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_moderate).isSelected = true
                requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_high).isSelected = false
                OnboardingEventsTracker.trackActivitylevelTapped("moderate")
            }

        // callOnClick runs the whole handler, so the replay also sends a tracking event and writes
        // the value back. Any other value, null included, selects low, so a profile with no level
        // gets "sedentary".
        when (onboardingViewModel?.userProfile?.activityLevel) {
            "high" -> requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_high).callOnClick()
            "moderate" -> requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_moderate).callOnClick()
            else -> requireView().findViewById<RelativeLayout>(R.id.onboarding_user_activity_level_low).callOnClick()
        }
    }

    override fun getTrackingLocationName(): String {
        return OnboardingEventsTracker.LOCATION_ACTIVITY_LEVEL
    }

    /**
     * This returns true with no checks; when a profile is present, the replay above has already
     * given it a level, "sedentary" if nothing was stored.
     */
    override fun hasAllDetailsToProceedNext(): Boolean {
        return true
    }

}
