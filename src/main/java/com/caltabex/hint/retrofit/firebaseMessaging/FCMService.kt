/*
 * Declares endpoints to register, update and unregister the device messaging token. Every call
 * sends the Authorization header and expects an FCMTokenResponseBody.
 */
package com.caltabex.hint.retrofit.firebaseMessaging

import com.caltabex.hint.home.dashboard.model.FCMTokenBody
import com.caltabex.hint.home.dashboard.model.FCMTokenResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface FCMService {
    /**
     * Register (POST) and update (PUT) both send the same FCMTokenBody shape as JSON.
     */
    @POST("/api/notifications/token/register")
    fun registerToken(@Header("Authorization") bearerToken: String, @Body fcmTokenBody: FCMTokenBody): Call<FCMTokenResponseBody>

    @PUT("/api/notifications/token/update")
    fun updateToken(@Header("Authorization") bearerToken: String, @Body fcmTokenBody: FCMTokenBody): Call<FCMTokenResponseBody>

    /**
     * Sends no body, only the Authorization header.
     */
    @DELETE("/api/notifications/token/unregister")
    fun unregisterToken(@Header("Authorization") bearerToken: String): Call<FCMTokenResponseBody>
}
