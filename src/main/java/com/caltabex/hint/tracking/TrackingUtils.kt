/*
 * Exposes the tracking interface as a single app-wide object and forwards every call, with its
 * arguments unchanged, to one private TrackerImpl, so callers never construct a tracker
 * themselves. It also holds parameter keys shared by several events.
 */
package com.caltabex.hint.tracking

import android.content.Context

import org.json.JSONObject

object TrackingUtils: ITrackerInterface {

    /*Keys used for multiple events*/
    const val PAYWALL_TYPE = "paywall_type"
    const val TIER_TYPE = "tier_type"
    const val KEY_DIRECTION= "direction"
    const val KEY_OPTION= "option"
    const val KEY_LOCATION= "location"



    /**
     * Created once, when TrackingUtils is first accessed, and shared by all callers, so any state
     * TrackerImpl keeps is app-wide.
     */
    private val trackerImpl= TrackerImpl()

    /**
     * A null actionData is passed through as is; how it is handled is left to TrackerImpl.
     */
    override fun trackClick(context: Context, actionName: String, actionData: JSONObject?) {
        trackerImpl.trackClick(context, actionName, actionData)
    }

    override fun trackPage(context: Context, pageName: String, actionData: JSONObject?) {
        trackerImpl.trackPage(context, pageName, actionData)
    }

    override fun logEvent(
        context: Context,
        screenClass: String?,
        screenName: String,
        eventName: String
    ) {
        trackerImpl.logEvent(context, screenClass, screenName, eventName)
    }

    override fun logCustomEvent(context: Context, eventName: String, eventParams: Map<String, Any>?) {
        trackerImpl.logCustomEvent(context, eventName, eventParams)
    }

    override fun setUserIdentifier(context: Context, userId: String) {
        trackerImpl.setUserIdentifier(context, userId)
    }

    override fun setUserProperty(context: Context, properties: Map<String, Any>) {
        trackerImpl.setUserProperty(context, properties)
    }

    override fun setUserEmail(context: Context, email: String?) {
        trackerImpl.setUserEmail(context, email)
    }

    override fun setPhoneNumber(context: Context, phoneNumber: String?) {
        trackerImpl.setPhoneNumber(context, phoneNumber)
    }

    override fun setUserName(context: Context, userName: String?) {
        trackerImpl.setUserName(context, userName)
    }

    override fun setSubscriptionStatus(context: Context, properties: Map<String, String>) {
        trackerImpl.setSubscriptionStatus(context, properties)
    }
}
