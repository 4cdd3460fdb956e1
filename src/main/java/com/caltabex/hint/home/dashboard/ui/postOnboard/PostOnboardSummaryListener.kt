/*
 * PostOnboardSummarySectionHolder notifies this listener when its continue button is clicked.
 */
package com.caltabex.hint.home.dashboard.ui.postOnboard

interface PostOnboardSummaryListener {
    fun onPostOnboardSummaryClickedContinue()
}
