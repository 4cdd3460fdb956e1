package com.caltabex.hint.home.dashboard.model

/**
 * Body of the push token calls: the device's Firebase Messaging token.
 */
data class FCMTokenBody(
    val fcmToken: String
)
