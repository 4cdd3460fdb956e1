/*
 * Loads the recipes and nutrition totals logged for one meal type on one date and publishes them
 * through LiveData. Each fetch clears the error stream, numbers itself with a rising request id
 * and enqueues the call. A callback whose id is no longer the latest is dropped, so only the
 * newest fetch can change either stream. Success posts the body. Any failure clears the data
 * stream and posts the message on the error stream.
 */
package com.caltabex.hint.mealsummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.mealsummary.server.model.MealSummaryResponse
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MealSummaryManager {

    private val mutableMealSummaryResponseLiveData: MutableLiveData<MealSummaryResponse> =
        MutableLiveData()
    private val mutableMealResponseErrorLiveData: MutableLiveData<String> = MutableLiveData()

    val mealSummaryResponseLiveData: LiveData<MealSummaryResponse> =
        mutableMealSummaryResponseLiveData

    val mealSummaryResponseErrorLiveData: LiveData<String> = mutableMealResponseErrorLiveData

    /**
     * Each fetch writes it and each callback reads it; Volatile makes the newest number visible to
     * whichever thread runs the callbacks.
     */
    @Volatile
    private var latestRequestId = 0

    fun fetchDietSummary(date: Long, mealType: String, token: String) {
        mutableMealResponseErrorLiveData.postValue(null)
        // Example: fetches A and B get ids 1 and 2. If A's reply arrives after B started, 1 != 2
        // and the reply is ignored.
        val requestId = ++latestRequestId
        FoodLogServiceProvider().foodLogService.getMealSummary(
            "Bearer $token",
            mealType,
            date
        ).enqueue(object : Callback<MealSummaryResponse> {

            override fun onResponse(
                call: Call<MealSummaryResponse>,
                response: Response<MealSummaryResponse>
            ) {
                if (requestId != latestRequestId) return
                // A successful status with no body is also treated as an error.
                if (response.isSuccessful && response.body() != null) {
                    mutableMealSummaryResponseLiveData.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Error in response!"))
                }
            }

            override fun onFailure(call: Call<MealSummaryResponse>, t: Throwable) {
                if (requestId != latestRequestId) return
                // Posting null clears the previous meal's data so it is not shown alongside the
                // error.
                mutableMealSummaryResponseLiveData.postValue(null)
                mutableMealResponseErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }
}
