package com.caltabex.hint.home.dashboard.model

/**
 * Reply of the push token calls; the app reads no field of it, only whether the call succeeded.
 */
class FCMTokenResponseBody
