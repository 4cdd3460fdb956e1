/*
 * Callback used to report that the user's goals were updated.
 */
package com.caltabex.hint.user.ui.goals

interface EditGoalsFragmentListener {
    fun onGoalsUpdated()
}
