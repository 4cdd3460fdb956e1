/*
 * Offers three diet choices as selectable layouts and keeps exactly one of them selected. Each
 * click handler writes its value into the shared onboarding profile, updates the selection state
 * and tracks the tap. On view creation, the stored preference is restored by programmatically
 * clicking the matching layout. That means the same handler runs, so the value is written again
 * and a tap event is tracked even without user input.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel

class UserDietPreferenceFragment: Fragment(), IMoveNextListener {
    /**
     * Activity-scoped view model shared with the other onboarding steps; null when the fragment
     * has no activity.
     */
    var onboardingViewModel: OnboardingViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_diet_preferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before the listeners run, including the programmatic click at the end
        // of this method.
        onboardingViewModel = activity?.let { ViewModelProvider(it).get(OnboardingViewModel::class.java) }
        // Each handler uses one string for storage, selection and tracking, so updateButtonStates
        // and the restore below must match these exact values.
        requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).setOnClickListener {
            onboardingViewModel?.userProfile?.dietPreference = "vegetarian"
            updateButtonStates("vegetarian")

            OnboardingEventsTracker.trackDietPreferenceTapped("vegetarian")
        }

        requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).setOnClickListener {
            onboardingViewModel?.userProfile?.dietPreference = "nonVegetarian"
            updateButtonStates("nonVegetarian")

            OnboardingEventsTracker.trackDietPreferenceTapped("nonVegetarian")
        }

        requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).setOnClickListener {
            onboardingViewModel?.userProfile?.dietPreference = "ovoVegetarian"
            updateButtonStates("ovoVegetarian")

            OnboardingEventsTracker.trackDietPreferenceTapped("ovoVegetarian")
        }

        // Only "vegetarian" and "nonVegetarian" are matched; null, "ovoVegetarian" or any other
        // value falls to the ovo-vegetarian choice.
        val userDietPreference = onboardingViewModel?.userProfile?.dietPreference
        when (userDietPreference) {
            "vegetarian" -> {
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).callOnClick()
            }
            "nonVegetarian" -> {
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).callOnClick()
            }
            else -> {
                // Because this branch also covers an empty profile, a preference is always stored
                // on first display when the view model exists.
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).callOnClick()
            }
        }
    }

    /**
     * Marks the layout matching the given string as selected and clears the other two; null or any
     * unrecognised string selects the ovo-vegetarian layout.
     */
    private fun updateButtonStates(dietPreference: String?) {
        when (dietPreference) {
            "nonVegetarian" -> {
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).isSelected = true
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).isSelected = false
            }
            "vegetarian" -> {
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).isSelected = true
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).isSelected = false
            }
            else -> {
                // Default branch, reached by "ovoVegetarian" and any unmatched value.
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).isSelected = false
                requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).isSelected = true
            }
        }
    }

    /**
     * Always true, since onViewCreated has already stored a choice.
     */
    override fun hasAllDetailsToProceedNext(): Boolean {
        return true
    }

    /**
     * Fixed label for this step in event tracking.
     */
    override fun getTrackingLocationName(): String {
        return "Diet Preference"
    }


}
