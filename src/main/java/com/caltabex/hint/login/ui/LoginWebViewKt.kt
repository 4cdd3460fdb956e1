@file:JvmName("LoginWebViewKt")

package com.caltabex.hint.login.ui

import com.caltabex.hint.retrofit.Api

/**
 * Built once from Api.API_BASE_URL; a trailing "/" on the base would double the slash.
 */
val LoginUrlGoogle: String = Api.API_BASE_URL + "/api/account/social/login-google"

val LoginUrlFacebook: String = Api.API_BASE_URL + "/api/account/social/login-facebook"
