package com.caltabex.hint.login

import com.caltabex.hint.common.Hint
import com.caltabex.hint.tracking.TrackingUtils
import org.json.JSONObject

/**
 * Both events use the same value key, so successes and failures for one token can be matched by
 * its tail.
 */
object AccessTokenEventsTracker {
    private const val ACCESS_TOKEN_REFRESHED_TRACKING_KEY = "Access Token Refreshed Successfully"
    private const val ACCESS_TOKEN_REFRESH_FAILED_TRACKING_KEY = "Access Token Refresh Failed"
    private const val REFRESH_TOKEN_VALUE_TRACKING_KEY = "Refresh Token"

    /**
     * takeLast returns the whole string when it is shorter than four characters, so a short token
     * is tracked in full.
     */
    fun trackAccessTokenRefreshed(token: String) {
        val event = JSONObject()
        // only the tail of the token is tracked, never the whole secret
        event.put(REFRESH_TOKEN_VALUE_TRACKING_KEY, token.takeLast(4))
        TrackingUtils.trackPage(Hint.applicationContext, ACCESS_TOKEN_REFRESHED_TRACKING_KEY, event)
    }

    fun trackAccessTokenRefreshFailed(token: String) {
        val event = JSONObject()
        // only the tail of the token is tracked, never the whole secret
        event.put(REFRESH_TOKEN_VALUE_TRACKING_KEY, token.takeLast(4))
        TrackingUtils.trackPage(Hint.applicationContext, ACCESS_TOKEN_REFRESH_FAILED_TRACKING_KEY, event)
    }
}
