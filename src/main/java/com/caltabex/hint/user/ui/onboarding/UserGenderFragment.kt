/*
 * Asks the user to choose male or female with two radio buttons and an illustration that follows
 * the choice. The stored gender in the shared onboarding profile sets the initial checks. If it
 * matches neither option, female is checked and stored. After restoring, check listeners write
 * each new choice to the profile, swap the image and uncheck the other button, so the pair behaves
 * as a single choice.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel

class UserGenderFragment: Fragment(), IMoveNextListener {
    /**
     * Activity-scoped view model shared with the other onboarding steps; null when the fragment
     * has no activity.
     */
    var onboardingViewModel: OnboardingViewModel? = null

    override fun onResume() {
        super.onResume()

        // Logs a screen view with the host activity's and this fragment's class names on every
        // resume.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_gender, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onboardingViewModel = activity?.let { ViewModelProvider(it).get(OnboardingViewModel::class.java) }

        // Initial checks are set before any listener is attached, so restoring does not write to
        // the profile or change the image.
        requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_male_button).isChecked = onboardingViewModel?.userProfile?.gender == "male"
        requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_female_button).isChecked = onboardingViewModel?.userProfile?.gender == "female"

        if (!requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_male_button).isChecked &&
            !requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_female_button).isChecked) {
            // When the stored gender checks neither, female is checked by default and stored, as
            // the listeners below are not attached yet.
            requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_female_button).isChecked = true
            // Stores the default so hasAllDetailsToProceedNext passes without user input whenever
            // a profile exists.
            onboardingViewModel?.userProfile?.gender = "female"
        }

        // based on gender show pictures
        requireView().findViewById<ImageView>(R.id.onboarding_user_gender_image).setImageResource(
            if (onboardingViewModel?.userProfile?.gender == "male") {
            // Chosen from the stored gender; after the default above, only "male" shows this
            // image.
            R.drawable.ic_male
        } else {
            R.drawable.ic_female
        })

        // Unchecking the other button fires its listener with false, which does nothing, so the
        // two listeners do not call each other back and forth.
        requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_male_button).setOnCheckedChangeListener { button, value ->
            if (value) {
                requireView().findViewById<ImageView>(R.id.onboarding_user_gender_image).setImageResource(R.drawable.ic_male)
                onboardingViewModel?.userProfile?.gender = "male"
                // Needed because the buttons are managed here rather than by a group, so checking
                // one does not clear the other by itself.
                requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_female_button).isChecked = false
            }
        }

        requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_female_button).setOnCheckedChangeListener { button, value ->
            if (value) {
                requireView().findViewById<ImageView>(R.id.onboarding_user_gender_image).setImageResource(R.drawable.ic_female)
                onboardingViewModel?.userProfile?.gender = "female"
                requireView().findViewById<AppCompatRadioButton>(R.id.onboarding_user_gender_male_button).isChecked = false
            }
        }
    }

    override fun hasAllDetailsToProceedNext(): Boolean {
        // True only when the profile holds a non-empty gender. A missing view model or profile
        // gives null, so the step cannot proceed.
        return !onboardingViewModel?.userProfile?.gender.isNullOrEmpty()
    }

    override fun getTrackingLocationName(): String {
        return "Gender"
    }


}
