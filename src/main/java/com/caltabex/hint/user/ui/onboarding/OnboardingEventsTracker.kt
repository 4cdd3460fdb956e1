/*
 * Sends onboarding analytics events through TrackingUtils.trackPage with the application context,
 * one method per user action. Next and back events build their event name by putting a screen
 * label into a template, such as one of the LOCATION_ constants, which UserActivityLevelFragment
 * reports through getTrackingLocationName. Option-choice events instead send a fixed name with a
 * JSON payload holding the chosen option. The object keeps no state, so the methods can be called
 * in any order.
 */
package com.caltabex.hint.user.ui.onboarding

import com.caltabex.hint.common.Hint
import com.caltabex.hint.tracking.TrackingUtils
import org.json.JSONObject

object OnboardingEventsTracker {

    /**
     * The {Location} token is replaced at call time with the screen label passed to
     * trackOnboardingNextTapped or trackOnboardingBackTapped.
     */
    private const val TAPPED_ON_ONBOARDING_NEXT_TRACKING_KEY = "Tapped on {Location} Next Button"
    private const val TAPPED_ON_ONBOARDING_BACK_TRACKING_KEY = "Tapped on {Location} Back Button"
    private const val TAPPED_ON_TERMS_AND_CONDITIONS_LINK_TRACKING_KEY = "Tapped on Terms & Conditions Link"
    private const val TAPPED_ON_PRIVACY_POLICY_LINK_TRACKING_KEY = "Tapped on Privacy Policy Link"
    private const val PROFILE_PICTURE_TAPPED_TRACKING_KEY = "Tapped Profile Picture Edit"
    private const val UPDATED_PICTURE_TRACKING_KEY = "Updated Profile Picture"
    private const val TAPPED_ON_ACTIVITY_LEVEL_TRACKING_KEY = "Tapped on Activity Level Option"

    /**
     * These are the screen labels put into the next and back templates; they are public so each
     * page can report which step it is.
     */
    const val LOCATION_GENDER = "Gender"
    const val LOCATION_ACTIVITY_LEVEL = "Activity Level"
    const val LOCATION_HEIGHT = "Height"
    const val LOCATION_WEIGHT = "Weight"
    const val LOCATION_DIET_PREFERENCE = "Diet Preference"
    const val LOCATION_DOB = "DoB"

    fun trackProfilePictureTapped() {
        TrackingUtils.trackPage(
            Hint.applicationContext,
            PROFILE_PICTURE_TAPPED_TRACKING_KEY
        )
    }

    fun trackProfilePictureUpdated() {
        TrackingUtils.trackPage(
            Hint.applicationContext,
            UPDATED_PICTURE_TRACKING_KEY
        )
    }

    fun trackPrivacyPolicyTapped() {
        TrackingUtils.trackPage(
            Hint.applicationContext,
            TAPPED_ON_PRIVACY_POLICY_LINK_TRACKING_KEY
        )
    }

    fun trackTermsAndConditionsTapped() {
        TrackingUtils.trackPage(
            Hint.applicationContext,
            TAPPED_ON_TERMS_AND_CONDITIONS_LINK_TRACKING_KEY
        )
    }

    /**
     * String.replace swaps every {Location} token for the label: LOCATION_HEIGHT gives "Tapped on
     * Height Next Button", and an empty label gives "Tapped on  Next Button" with a double space.
     */
    fun trackOnboardingNextTapped(location: String) {
        TrackingUtils.trackPage(
            Hint.applicationContext,
            TAPPED_ON_ONBOARDING_NEXT_TRACKING_KEY.replace(LOCATION_REPLACE_DELIMITER, location)
        )
    }

    fun trackOnboardingBackTapped(location: String) {
        TrackingUtils.trackPage(
            Hint.applicationContext,
            TAPPED_ON_ONBOARDING_BACK_TRACKING_KEY.replace(LOCATION_REPLACE_DELIMITER, location)
        )
    }

    /**
     * The payload is built inside apply, so trackPage receives the object (this) after "option" is
     * set; "moderate" sends {"option":"moderate"}. UserActivityLevelFragment calls this on every
     * option click, including the click it simulates when its view is created.
     */
    fun trackActivitylevelTapped(activityLevel: String) {
        JSONObject().apply {
            put("option", activityLevel)
            TrackingUtils.trackPage(
                Hint.applicationContext,
                TAPPED_ON_ACTIVITY_LEVEL_TRACKING_KEY,
                this
            )
        }
    }

    fun trackDietPreferenceTapped(dietPreference: String) {
        JSONObject().apply {
            put("option", dietPreference)
            TrackingUtils.trackPage(
                Hint.applicationContext,
                TAPPED_ON_ACTIVITY_LEVEL_TRACKING_KEY,
                this
            )
        }
    }

    /**
     * This is the token searched for in the next and back templates; as a compile-time constant in
     * the object, it can be declared after the methods that use it.
     */
    private const val LOCATION_REPLACE_DELIMITER = "{Location}"
}
