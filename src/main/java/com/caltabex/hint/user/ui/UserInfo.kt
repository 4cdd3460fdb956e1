/*
 * Pairs a user's profile info with an optional token string.
 */
package com.caltabex.hint.user.ui

import com.caltabex.hint.user.ui.model.UserProfileInfo

data class UserInfo(
    val userProfileInfo: UserProfileInfo,
    val userToken: String?
)
