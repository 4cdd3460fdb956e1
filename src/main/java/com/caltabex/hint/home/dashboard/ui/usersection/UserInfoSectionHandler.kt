/*
 * Callbacks for taps on the user greeting header.
 */
package com.caltabex.hint.home.dashboard.ui.usersection

interface UserInfoSectionHandler {
    fun onUserProfileImageClicked()
    fun onNotificationClicked()
}
