/*
 * Callback contract for the continue button of the post-onboard summary.
 */
package com.caltabex.hint.home.dashboard.ui.postOnboard

interface IPostOnboardSummaryButtonListener {
    fun continueButtonClicked()
}
