/*
 * Implements the tracker on top of Firebase Analytics. Events and user properties go through the
 * analytics instance for the application context. The page, click, email, phone and name calls do
 * nothing. Every value is sent to Firebase as a string.
 */
package com.caltabex.hint.tracking

import android.content.Context
import android.util.Log

import com.caltabex.hint.common.Preferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

import org.json.JSONObject

class TrackerImpl : ITrackerInterface {
    private val tag: String = "TrackerImpl"

    /**
     * Fetched on each call rather than cached; callers pass the application context, so no
     * activity is handed to Firebase.
     */
    private fun getAnalytics(applicationContext: Context): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(applicationContext)
    }

    override fun trackPage(
        context: Context,
        pageName: String,
        actionData: JSONObject?
    ) {
    }

    override fun trackClick(
        context: Context,
        actionName: String,
        actionData: JSONObject?
    ) {
    }

    /**
     * Logs eventName with screen_name always set and screen_class set only when it is non-null.
     */
    override fun logEvent(
        context: Context,
        screenClass: String?,
        screenName: String,
        eventName: String
    ) {
        Log.d("Firebase Tracking", "$screenName-$screenClass")
        val analytics = getAnalytics(context.applicationContext)
        analytics.logEvent(eventName) {
            screenClass?.let { param("screen_class", it) }
            param("screen_name", screenName)
        }
    }

    /**
     * Each parameter value is turned into a string with toString, so 3 becomes "3". A null map
     * logs the event with no parameters.
     */
    override fun logCustomEvent(
        context: Context,
        eventName: String,
        eventParams: Map<String, Any>?
    ) {
        Log.d("Firebase Tracking", "Event Name: $eventName, Event Params: $eventParams")
        val analytics = getAnalytics(context.applicationContext)
        analytics.logEvent(eventName) {
            eventParams?.forEach {
                param(it.key, it.value.toString())
            }
        }
    }

    /**
     * Besides setting the Firebase user id, records in Preferences that the id has been tracked.
     */
    override fun setUserIdentifier(context: Context, userId: String) {
        Log.d("Firebase Tracking", "User ID: $userId")
        getAnalytics(context.applicationContext).setUserId(userId)
        Preferences.setUserIdTracked(context,true)
    }

    override fun setUserEmail(context: Context, email: String?) {
    }

    override fun setPhoneNumber(context: Context, phoneNumber: String?) {
    }

    override fun setUserName(context: Context, userName: String?) {
    }

    /**
     * Sets one Firebase user property per map entry, converting each value with toString.
     */
    override fun setUserProperty(context: Context, properties: Map<String, Any>) {
        Log.d("Firebase Tracking", "User Properties: $properties")
        val analytics = getAnalytics(context.applicationContext)
        properties.forEach {
            analytics.setUserProperty(it.key, it.value.toString())
        }

    }
    /**
     * Works like setUserProperty, but the values are already strings, so they are sent unchanged.
     */
    override fun setSubscriptionStatus(context: Context, properties: Map<String, String>) {
        Log.d("Firebase Tracking", "User Properties: $properties")
        val analytics = getAnalytics(context.applicationContext)
        properties.forEach {
            analytics.setUserProperty(it.key, it.value)
        }
    }

}
