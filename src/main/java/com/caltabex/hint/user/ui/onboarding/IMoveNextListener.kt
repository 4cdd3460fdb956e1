/*
 * Lets an onboarding page gate the Next action and name itself for tracking.
 */
package com.caltabex.hint.user.ui.onboarding

interface IMoveNextListener {
    fun hasAllDetailsToProceedNext(): Boolean
    fun getTrackingLocationName(): String?
}
