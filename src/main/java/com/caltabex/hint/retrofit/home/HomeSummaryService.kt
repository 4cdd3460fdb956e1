/*
 * Declares the dashboard fetch. The date goes into the path as a Long, and the profile and plan
 * values go in as query parameters.
 */
package com.caltabex.hint.retrofit.home

import com.caltabex.hint.home.dashboard.server.model.DashboardData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface HomeSummaryService {

    /**
     * offerEligibility is nullable, and Retrofit leaves a null query parameter out of the URL
     * entirely.
     */
    @GET("/api/home/v1/{date}")
    fun getHomeContent(@Header("Authorization") bearerToken: String,
                       @Path("date") date: Long,
                       @Query("gender") gender: String,
                       @Query("calories") calories: Double,
                       @Query("diet") dietName: String,
                       @Query("planTag") planTag: String,
                       @Query("offerEligibility") offerEligibility: Int?,
                       @Query("tags") tags: String): Call<DashboardData>
}
