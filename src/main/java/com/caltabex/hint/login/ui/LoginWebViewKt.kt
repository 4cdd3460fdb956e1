/*
 * Google and Facebook social login addresses, each the API base URL plus a fixed path.
 */
@file:JvmName("LoginWebViewKt")

package com.caltabex.hint.login.ui

import com.caltabex.hint.retrofit.Api

val loginUrlGoogle: String = Api.API_BASE_URL + "/api/account/social/login-google"

val loginUrlFacebook: String = Api.API_BASE_URL + "/api/account/social/login-facebook"
