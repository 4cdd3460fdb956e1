package com.caltabex.hint.common

import android.content.Context
import com.caltabex.hint.tracking.TrackingUtils
import com.caltabex.hint.user.server.model.UserProfile

/**
 * Common events tracker which helps in events tracking
 */
object CommonEventsTracker {

	/**
	 * These are sent as page names through trackPage, not as custom events.
	 */
	private const val APP_FOREGROUND_TRACKING_KEY = "App Foreground"
	private const val APP_BACKGROUND_TRACKING_KEY = "App Background"

	/**
	 * Tracks app foreground
	 */
	fun trackApplicationForeground() {
		// Uses the application context so callers need no Activity.
		TrackingUtils.trackPage(Hint.applicationContext, APP_FOREGROUND_TRACKING_KEY)
	}

	/**
	 * Tracks app background
	 */
	fun trackApplicationBackground() {
		TrackingUtils.trackPage(Hint.applicationContext, APP_BACKGROUND_TRACKING_KEY)
	}

	/**
	 * Log Screen View Event
	 */
	fun logScreenViewEvent(context: Context, screenClass: String?, screenName: String) =
		TrackingUtils.logEvent(context, screenClass, screenName, "screen_view")

	/**
	 * Set user identifier which might be user id from server.
	 */
	fun setUserIdentifier(context: Context, userId: String) =
		TrackingUtils.setUserIdentifier(context, userId)

	/**
	 * Set user email when it's available for user.
	 */
	fun setUserEmail(context: Context, email: String?) =
		TrackingUtils.setUserEmail(context, email)

	/**
	 * Set user phone number when it's available for user.
	 */
	fun setUserPhoneNumber(context: Context, phoneNumber: String?) =
		TrackingUtils.setPhoneNumber(context, phoneNumber)

	/**
	 * Set user property with available user profile data received from server.
	 */
	fun setUserProperty(context: Context, userProfile: UserProfile) {
		val userAttributes = Utils.makeUserAttributes(userProfile)
		TrackingUtils.setUserProperty(context, userAttributes)
		// The name is set in its own call, not through the attribute map.
		TrackingUtils.setUserName(context, userProfile.name)
	}

	/**
	 * Remove user attributes
	 */
	fun removeUserProperties(context: Context) {
		// Clears each listed attribute by setting it to the literal text "null" rather than
		// deleting it. Attributes not listed here keep their values.
		val userAttributes = mutableMapOf(
			"gender" to "null",
			"activity_level" to "null",
			"height" to "null",
			"weight" to "null",
			"diet_preference" to "null",
			"default_calories" to "null",
			"bmi" to "null",
			"age" to "null"
		)
		TrackingUtils.setUserProperty(context, userAttributes)
	}

	/**
	 * Log custom event
	 */
	fun logCustomEvent(context: Context, eventName: String, eventParams: Map<String, Any>? = null) =
		TrackingUtils.logCustomEvent(context, eventName, eventParams)

	/**
	 * Log custom error event
	 */
	fun logCustomErrorEvent(context: Context, location: String, reason: String) =
		logCustomEvent(context, "error_message_viewed", mapOf("location" to location, "reason" to reason))

	/**
	 * Set current subscription status
	 */
	fun setSubscriptionStatus(context: Context, subscriptionStatus: Map<String, String>) =
		TrackingUtils.setSubscriptionStatus(context, subscriptionStatus)
}
