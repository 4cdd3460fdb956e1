/*
 * Reacts to the whole app process coming to the foreground or going to the background. On resume
 * it records a foreground event. For a signed-in user it revalidates the access token, and once a
 * non-empty token arrives it refreshes survey conditions, purchases and plan status with that
 * token. It then sends the user id taken from the stored token to tracking, unless a preference
 * says this was already done. On stop it only records a background event.
 */
package com.caltabex.hint.common

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager

/**
 * Tracks application going to foreground/background in App Events.
 */
class ApplicationLifeCycleObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onApplicationResumed() {
        CommonEventsTracker.trackApplicationForeground()
        if (LoginManager.isSignedIn(Hint.applicationContext)) {
            // observeForever binds the observer to no lifecycle, so the block runs for every value
            // the returned data emits, not only while a screen is visible.
            AccessTokenManager.validateUserAccessToken(Hint.applicationContext)
                .observeForever {
                    if (!it.isNullOrEmpty()) {
                        SurveyConditionsValidationManager.onApplicationResumed()
                        PurchasesManager.init(it, true)
                        ActivePlanInfo.fetchUserPlanStatus(System.currentTimeMillis(), it)
                    }
                }
        }
        // Runs whether or not the user is signed in, and is skipped when no token is stored.
        AccessTokenManager.getUserAccessToken(Hint.applicationContext)?.let { token ->
            val userId = Utils.getUserIdFromToken(token)
            // The Preferences flag keeps the identifier from being set again on every resume. The
            // else branch also covers a token from which no user id could be read.
            if (userId != null && !Preferences.isUserIdTracked(Hint.applicationContext)) {
                Log.d(
                    "ApplicationLifeCycleObserver",
                    "Setting user identifier: $userId"
                )
                CommonEventsTracker.setUserIdentifier(Hint.applicationContext, userId)
            } else {
                Log.d(
                    "ApplicationLifeCycleObserver",
                    "User identifier already set: $userId"
                )
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onApplicationStopped() {
        CommonEventsTracker.trackApplicationBackground()
    }
}
