/*
 * Receives the list of selected interest keys when the interests sheet is dismissed.
 */
package com.caltabex.hint.user.ui.interests

interface IUserInterestsCallback {
    fun onInterestsSelected(selectedInterests: List<String>)
}
