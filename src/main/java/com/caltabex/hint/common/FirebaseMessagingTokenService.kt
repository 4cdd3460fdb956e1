/*
 * Receives Firebase Cloud Messaging callbacks. A message carrying the deep-link extra becomes a
 * local notification built here, and every other message goes to the default handling in the
 * superclass.
 */
package com.caltabex.hint.common

import android.content.Intent
import android.util.Log
import com.caltabex.hint.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingTokenService : FirebaseMessagingService() {

	override fun onNewToken(token: String) {
		Log.i("Firebase Messaging Token", token)
		super.onNewToken(token)
	}

	/**
	 * For deep-link messages the superclass handleIntent is not called, so its default processing
	 * is skipped for them.
	 */
	override fun handleIntent(intent: Intent?) {
		Log.i("Firebase Messaging", "handleIntent")

		if (intent != null && intent.hasExtra(DeeplinkManager.DEEP_LINK_URI)) {
			// The title falls back to the app name and the body to an empty string when the
			// payload lacks them.
			val notificationTitle = intent.extras?.getString(
				"gcm.notification.title",
				Hint.applicationContext.getString(R.string.app_name)
			)
			val notificationBody = intent.extras?.getString("gcm.notification.body", "")
			NotificationHelper.showDeepLinkNotification(
				context = Hint.applicationContext,
				action = "${DeeplinkManager.DEEP_LINK_URI}${intent.extras?.getString(DeeplinkManager.DEEP_LINK_URI) ?: ""}",
				title = notificationTitle,
				message = notificationBody
			)
		} else {
			super.handleIntent(intent)
		}
	}

	override fun onMessageReceived(message: RemoteMessage) {
		super.onMessageReceived(message)
		Log.i("Firebase Messaging", "onMessageReceived")
	}
}
