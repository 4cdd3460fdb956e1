package com.caltabex.hint.user.ui.onboarding

/**
 * Key for passing the user profile in an Intent; sender and receiver must use this exact string.
 */
internal const val EXTRA_USER_PROFILE = "EXTRA_USER_PROFILE"
