/*
 * Declares the analytics operations the app calls: screen and click tracking, named events with
 * optional parameters, and setters for user identity and properties, each taking a Context.
 */
package com.caltabex.hint.tracking

import android.content.Context

import org.json.JSONObject

interface ITrackerInterface {
    /**
     * The null default for actionData applies when calling through this interface type.
     */
    fun trackPage(context: Context, pageName: String, actionData: JSONObject? = null)
    fun trackClick(context: Context, actionName: String, actionData: JSONObject? = null)
    fun logEvent(context: Context, screenClass: String?, screenName: String, eventName: String)
    fun logCustomEvent(context: Context,eventName: String,eventParams: Map<String, Any>?)
    fun setUserIdentifier(context: Context,userId:String)
    fun setUserEmail(context: Context, email : String?)
    fun setPhoneNumber(context: Context, phoneNumber : String?)
    fun setUserName(context: Context, userName: String?)
    fun setUserProperty(context: Context, properties: Map<String, Any>)
    fun setSubscriptionStatus(context: Context, properties: Map<String, String>)
}
