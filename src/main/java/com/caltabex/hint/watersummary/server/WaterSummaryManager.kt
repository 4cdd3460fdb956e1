/*
 * Fetches the water summary for a date with a Bearer token and publishes either the summary or an
 * error message. Each call gets a new request id, and a callback posts only if its id is still the
 * latest. This way a slow earlier request cannot overwrite the result of a later one.
 */
package com.caltabex.hint.watersummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider
import com.caltabex.hint.watersummary.server.model.WaterSummaryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WaterSummaryManager {
    private val getWaterSummaryResponseLiveData = MutableLiveData<WaterSummaryResponse?>()
    val waterSummaryResponseLiveData: LiveData<WaterSummaryResponse?> = getWaterSummaryResponseLiveData

    private val getWaterResponseErrorLiveData = MutableLiveData<String?>()
    val waterSummaryResponseErrorLiveData: LiveData<String?> = getWaterResponseErrorLiveData

    /**
     * Volatile lets whichever thread runs the callbacks see the id most recently written by
     * fetchWaterSummary.
     */
    @Volatile
    private var latestRequestId = 0

    fun fetchWaterSummary(
        date: Long,
        token: String
    ) {
        getWaterResponseErrorLiveData.postValue(null)
        // For example, two quick calls get ids 1 and 2. If request 1 answers last, its callbacks
        // see latestRequestId 2 and return without posting.
        val requestId = ++latestRequestId

        FoodLogServiceProvider()
            .foodLogService
            .getWaterSummary("Bearer $token", date).enqueue(object : Callback<WaterSummaryResponse?> {
                override fun onResponse(
                    call: Call<WaterSummaryResponse?>,
                    response: Response<WaterSummaryResponse?>
                ) {
                    if (requestId != latestRequestId) return
                    // A successful status with no body counts as a failure.
                    if (response.isSuccessful && response.body() != null) {
                        getWaterSummaryResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Error in response!"))
                    }
                }

                override fun onFailure(call: Call<WaterSummaryResponse?>, t: Throwable) {
                    if (requestId != latestRequestId) return
                    // Clearing the summary means observers do not keep showing the previous day's
                    // data next to the new error.
                    getWaterSummaryResponseLiveData.postValue(null)
                    getWaterResponseErrorLiveData.postValue(t.localizedMessage)
                }
            })
    }
}
