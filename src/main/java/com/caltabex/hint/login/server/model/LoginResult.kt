/*
 * Carries nullable access token, refresh token, user ID and a mutable login method.
 */
package com.caltabex.hint.login.server.model

import com.caltabex.hint.login.ui.LoginMethod

data class LoginResult(
    val accessToken: String?,
    val refreshToken: String?,
    val userID: String?,
    var method: LoginMethod?
) {
}
