/*
 * Loads the home screen content for today and registers the device's push token with the backend.
 * fetchHomeContent builds one request from the user's arguments, the current date and two
 * remote-config values, and publishes the result or an error message through LiveData.
 * registerFCMToken only logs its outcome.
 */
package com.caltabex.hint.home.dashboard.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.model.FCMTokenBody
import com.caltabex.hint.home.dashboard.model.FCMTokenResponseBody
import com.caltabex.hint.home.dashboard.server.model.DashboardData
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.retrofit.firebaseMessaging.FirebaseMessagingServiceProvider
import com.caltabex.hint.retrofit.home.HomeSummaryServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fetches today's home content and registers the device's push token.
 */
class DashboardDataManager {

    private val tag = "DashboardDataManager"
    /**
     * Holds the last successful home content. A failure does not clear it.
     */
    private val dashboardDataLiveData = MutableLiveData<DashboardData?>()
    /**
     * This is null while no error is pending. fetchHomeContent sets it back to null at the start
     * of each request.
     */
    private val dashboardDataErrorLiveData = MutableLiveData<String?>()

    fun getDashboardDataLiveData(): LiveData<DashboardData?> = dashboardDataLiveData

    fun getDashboardDataErrorLiveData(): LiveData<String?> = dashboardDataErrorLiveData

    /**
     * calories is the daily goal as text; the plan tag and offer eligibility come from remote
     * config. tags are the user's interests and health conditions joined with ",".
     */
    fun fetchHomeContent(token: String, gender: String, calories: String, mealPreference: String?, tags: String?) {
        // Clearing the error first means observers do not show an old failure while the new
        // request is running.
        dashboardDataErrorLiveData.postValue(null)
        // The date comes from the device clock at call time, in the server's long date format.
        HomeSummaryServiceProvider().homeSummaryService.getHomeContent(
            "Bearer $token",
            Utils.getLongDateInServerFormat(System.currentTimeMillis()),
            gender,
            calories.toDoubleOrNull() ?: 0.0,
            mealPreference ?: "",
            FirebaseRemoteConfigManager.getPromotePlanTag(),
            FirebaseRemoteConfigManager.getUserOfferEligibility(),
            tags ?: ""
        ).enqueue(object : Callback<DashboardData> {
            override fun onResponse(call: Call<DashboardData>, response: Response<DashboardData>) {
                // A successful reply without a body counts as a failure.
                if (response.isSuccessful && response.body() != null) {
                    dashboardDataLiveData.postValue(response.body())
                } else {
                    // Invalid replies go through the same error path as transport failures.
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<DashboardData>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                // The posted message is fixed, and the cause only appears in the log.
                dashboardDataErrorLiveData.postValue("Error trying to fetch home content!")
            }
        })
    }

    /**
     * bearerToken is the user's access token and token the push token; the result is only logged.
     */
    fun registerFCMToken(bearerToken: String, token: String) {
        // The push token goes in the JSON body, and the access token goes in the header with the
        // "Bearer " prefix.
        FirebaseMessagingServiceProvider().fcmService.registerToken("Bearer $bearerToken", FCMTokenBody(token))
            .enqueue(object : Callback<FCMTokenResponseBody> {
                override fun onResponse(call: Call<FCMTokenResponseBody>, response: Response<FCMTokenResponseBody>) {
                    // Every HTTP status, including error codes, ends here and is only logged.
                    Log.d(tag, "registerFCMToken: ${response.code()}")
                }

                override fun onFailure(call: Call<FCMTokenResponseBody>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                }
            })
    }
}
