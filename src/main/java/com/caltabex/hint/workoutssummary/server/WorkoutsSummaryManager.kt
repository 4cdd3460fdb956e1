/*
 * Fetches the workout summary for a date and publishes either the response or an error message
 * through LiveData. Each fetch takes a new request id, and a reply is applied only if its id is
 * still the latest, so a reply to an older fetch is dropped.
 */
package com.caltabex.hint.workoutssummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.retrofit.log.WorkoutsServiceProvider
import com.caltabex.hint.workoutssummary.server.model.WorkoutsSummaryResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WorkoutsSummaryManager {

    val workoutsSummaryResponseLiveData: LiveData<WorkoutsSummaryResponse?>
        get() = getWorkoutsSummaryResponseLiveData
    private val getWorkoutsSummaryResponseLiveData: MutableLiveData<WorkoutsSummaryResponse?> =
        MutableLiveData()

    val workoutsSummaryResponseErrorLiveData: LiveData<String?>
        get() = getWorkoutResponseErrorLiveData
    private val getWorkoutResponseErrorLiveData: MutableLiveData<String?> = MutableLiveData()

    /**
     * Holds the id of the most recent fetch. For example, fetch date A (id 1) and then date B (id
     * 2); if A's reply arrives last, its callbacks return early because 1 != 2.
     */
    @Volatile
    private var latestRequestId = 0

    fun fetchWorkoutSummary(date: Long, token: String) {
        getWorkoutResponseErrorLiveData.postValue(null)
        val requestId = ++latestRequestId
        val response = WorkoutsServiceProvider().workoutsLogService.getWorkoutsSummary(
            "Bearer " + token,
            date
        )
        response.enqueue(object : Callback<WorkoutsSummaryResponse?> {
            override fun onResponse(
                call: Call<WorkoutsSummaryResponse?>,
                response: Response<WorkoutsSummaryResponse?>
            ) {
                if (requestId != latestRequestId) return
                // A successful status with a null body is handled as a failure.
                if (response.isSuccessful && response.body() != null) {
                    getWorkoutsSummaryResponseLiveData.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Error in response!"))
                }
            }

            override fun onFailure(call: Call<WorkoutsSummaryResponse?>, t: Throwable) {
                if (requestId != latestRequestId) return
                // On failure the data stream is cleared to null before the message is posted, so
                // it no longer holds the previous summary.
                getWorkoutsSummaryResponseLiveData.postValue(null)
                getWorkoutResponseErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }

}
