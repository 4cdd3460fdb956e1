/*
 * Groups a nullable user token, user ID and login method.
 */
package com.caltabex.hint.login.ui

data class LoginInfo(
    val userToken: String?,
    val userId: String?,
    val method: LoginMethod?
) {
}
