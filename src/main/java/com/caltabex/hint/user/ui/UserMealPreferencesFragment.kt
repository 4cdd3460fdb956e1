/*
 * Shows a full-height bottom sheet where the user picks one of three diet preferences: vegetarian,
 * non-vegetarian or ovo-vegetarian. When the view is created, it asks the activity-scoped
 * UserProfileViewModel for the profile inside runIfAuthenticated and shows a spinner. When the
 * profile arrives, its observer hides the spinner and highlights the stored choice; the error
 * observer instead hides the spinner and closes the sheet. Each option's click handler edits the
 * profile object held in the LiveData and redraws the selection through updateButtonStates.
 * onStart then expands the sheet to the display height and locks it open.
 */
package com.caltabex.hint.user.ui

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.user.ui.model.UserProfileInfo
import com.caltabex.hint.user.ui.model.UserProfileViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UserMealPreferencesFragment : BottomSheetDialogFragment()  {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_meal_preferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to the activity rather than the fragment means this sheet shares the same
        // ViewModel, and its LiveData, with anything else in that activity that uses it.
        val userProfileViewModel = ViewModelProvider(requireActivity()).get(UserProfileViewModel::class.java)

        var userProfileInfo: UserProfileInfo? = null

        runIfAuthenticated {
            val loadingSpinner = requireView().findViewById<ProgressBar>(R.id.meal_preference_loading)
            loadingSpinner.visibility = View.VISIBLE

            userProfileViewModel.getUserProfile(it, requireContext())
        }

        // Bound to viewLifecycleOwner, so updates stop once the sheet's view is destroyed. A null
        // profile leaves the spinner visible and the selection unchanged.
        userProfileViewModel.userProfileResponse.observe(viewLifecycleOwner) { it: UserProfileInfo? ->
            if (it != null) {
                userProfileInfo = it
                val loadingSpinner = requireView().findViewById<ProgressBar>(R.id.meal_preference_loading)
                loadingSpinner.visibility = View.GONE
                updateButtonStates(it)
            }
        }

        // Any error value, whatever its message, ends loading by closing the sheet.
        userProfileViewModel.userProfileErrorLiveData.observe(viewLifecycleOwner) { it: String? ->
            val loadingSpinner = requireView().findViewById<ProgressBar>(R.id.meal_preference_loading)
            loadingSpinner.visibility = View.GONE
            dismiss()
        }

        // These three handlers change dietPreference on the object inside the LiveData without
        // setting a new value, so observers are not notified and the selection is redrawn
        // directly. Before a profile has loaded, the value is null and a click does nothing.
        requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).setOnClickListener {
            val userProfile = userProfileViewModel.userProfileResponse.value
            if (userProfile != null) {
                userProfile.dietPreference = "vegetarian"
                updateButtonStates(userProfile)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).setOnClickListener {
            val userProfile = userProfileViewModel.userProfileResponse.value
            if (userProfile != null) {
                userProfile.dietPreference = "nonVegetarian"
                updateButtonStates(userProfile)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).setOnClickListener {
            val userProfile = userProfileViewModel.userProfileResponse.value
            if (userProfile != null) {
                userProfile.dietPreference = "ovoVegetarian"
                updateButtonStates(userProfile)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        dialog?.let {
            val bottomSheet = it.findViewById<View?>(
                com.google.android.material.R.id.design_bottom_sheet
            )

            if (bottomSheet != null) {
                val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(bottomSheet)
                // Forcing the expanded state and disabling hiding and dragging keeps the sheet
                // open at full height, so the user cannot swipe it down.
                behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                behavior?.isHideable = false
                behavior?.isDraggable = false

                val layoutParams = bottomSheet.layoutParams

                // Requires the fragment's context to be an Activity, or the cast throws. The sheet
                // takes the full display height: a display 2400 pixels tall gives a sheet 2400
                // pixels tall.
                val displayMetrics = DisplayMetrics()
                (context as Activity).windowManager
                    .defaultDisplay.getMetrics(displayMetrics)
                val height: Int = displayMetrics.heightPixels

                val layoutHeight: Int = height
                layoutParams.height = layoutHeight

                bottomSheet.layoutParams = layoutParams
            }
        }
    }

    // Marks the button matching the diet preference as selected
    fun updateButtonStates(userProfile: UserProfileInfo) {
        val dietPreference = userProfile.dietPreference
        if (dietPreference == "nonVegetarian") {
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).isSelected = false
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).isSelected = true
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).isSelected = false
        } else if (dietPreference == "vegetarian") {
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).isSelected = true
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).isSelected = false
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).isSelected = false
        } else {
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_veg).isSelected = false
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_non_veg).isSelected = false
            requireView().findViewById<RelativeLayout>(R.id.meal_preference_ovo_veg).isSelected = true
        }
    }

    companion object {
        fun newInstance(): UserMealPreferencesFragment {
            return UserMealPreferencesFragment()
        }
    }
}
