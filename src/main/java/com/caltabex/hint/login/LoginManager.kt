/*
 * Keeps login and onboarding state. Tokens are stored through AccessTokenManager, and the intro
 * and onboarding flags are booleans in Preferences. Signed-in status is read from the stored
 * access token. logoutUser passes a null result to setLoginComplete so empty strings are stored
 * for both tokens. It then resets the login toast flag, removes all WebView cookies and resets the
 * tracking identity.
 */
package com.caltabex.hint.login

import android.content.Context
import android.webkit.CookieManager
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.NotificationHelper
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.user.server.model.UserProfile

object LoginManager {
    private const val ONBOARDING_COMPLETE = "ONBOARDING_COMPLETE"
    private const val ONBOARDING_COMPLETE_TRACKED_ON_WEBENGAGE = "ONBOARDING_COMPLETE_TRACKED_ON_WEBENGAGE"
    private const val INTRO_DONE = "INTRO_DONE"

    fun isIntroDone(context: Context): Boolean = Preferences.getPrefValue(context, INTRO_DONE)

    fun setIntroDone(context: Context, isDone: Boolean) = Preferences.setPrefValue(context, INTRO_DONE, isDone)

    /**
     * True only when the stored access token is neither null nor empty.
     */
    fun isSignedIn(context: Context): Boolean = !AccessTokenManager.getUserAccessToken(context).isNullOrEmpty()

    /**
     * A null result stores empty strings for both tokens. An empty or null refresh token is passed
     * through unchanged and then stored as "".
     */
    fun setLoginComplete(context: Context, userToken: LoginResult?) {
        // trailing '#' characters are stripped from the refresh token
        val refreshToken =
                if (userToken?.refreshToken.isNullOrEmpty()) userToken?.refreshToken
                else {
                    // Stays 0 if every character is '#', which yields an empty refresh token.
                    var cleanTokenLength = 0
                    // Scans from the end for the last character that is not '#'. With "abc##",
                    // positions 4 and 3 are skipped and 'c' at index 2 gives a length of 3, so
                    // "abc" is kept.
                    for (i in ((userToken!!.refreshToken!!.length - 1) downTo 0)) {
                        if (userToken.refreshToken!![i] != '#') {
                            cleanTokenLength = i + 1
                            break
                        }
                    }
                    userToken.refreshToken!!.subSequence(0, cleanTokenLength).toString()
                }
        AccessTokenManager.setTokens(context, userToken?.accessToken ?: "", refreshToken ?: "")
    }

    fun isOnboardingCompleteTrackedOnWebEngage(context: Context) =
            Preferences.getPrefValue(context, ONBOARDING_COMPLETE_TRACKED_ON_WEBENGAGE)

    fun isOnboardingComplete(context: Context) =
            Preferences.getPrefValue(context, ONBOARDING_COMPLETE)

    fun setReminderAlarms(context: Context) {
        // Reminder alarms are scheduled only while onboarding is not yet marked complete.
        if (!isOnboardingComplete(context)) NotificationHelper.setAllReminderAlarms(context)
    }

    /**
     * Logs the onboarding_completed event with the profile's attributes before setting both
     * onboarding flags to true together.
     */
    fun setOnboardingComplete(context: Context, profile: UserProfile) {
        val map = Utils.makeUserAttributes(profile)
        CommonEventsTracker.logCustomEvent(context, "onboarding_completed", map)
        Preferences.setPrefValue(context, ONBOARDING_COMPLETE, true)
        Preferences.setPrefValue(context, ONBOARDING_COMPLETE_TRACKED_ON_WEBENGAGE, true)
    }

    private fun resetSuccessfulLoginToastShownPref(context: Context, value: Boolean) {
        Preferences.setSuccessfulLoginToastShown(context, value)
    }

    /**
     * Tokens are cleared first, then the toast flag, cookies and tracking identity, so isSignedIn
     * reads the cleared token afterwards.
     */
    fun logoutUser(context: Context) {
        setLoginComplete(context, null)

        // reset the notion of user having seen the successful login toast
        resetSuccessfulLoginToastShownPref(context, false)

        CookieManager.getInstance().removeAllCookies(null)
        CommonEventsTracker.setUserIdentifier(context, "None")
        CommonEventsTracker.removeUserProperties(context)
    }
}
