/*
 * Posts a multipart profile image with the caller's Authorization header and returns the response
 * body as a String.
 */
package com.caltabex.hint.retrofit.user

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ImageUploadService {

    @POST("/api/media/profile/image")
    fun uploadUserProfileImage(
        @Header("Authorization") token: String,
        @Body body: MultipartBody
    ): Call<String>

}
