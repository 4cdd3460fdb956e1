/*
 * Builds the ImageUploadService with the common base URL and OkHttpProvider client, and registers
 * a scalars converter and a Gson converter.
 */
package com.caltabex.hint.retrofit.user

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ImageUploadServiceProvider {

    val imageUploadService: ImageUploadService = Retrofit.Builder()
        .baseUrl(Api.API_BASE_URL)
        .addConverterFactory(ScalarsConverterFactory.create())
        .client(OkHttpProvider.getClient(Hint.applicationContext))
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(ImageUploadService::class.java)

}
