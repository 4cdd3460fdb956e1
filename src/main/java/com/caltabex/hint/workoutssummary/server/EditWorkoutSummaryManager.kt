/*
 * Sends a workout summary edit request and reports the outcome through two LiveData streams: one
 * gets Unit on a successful status, the other gets the failure message. Callers call
 * postEditWorkoutSummary and observe both streams. The error stream is reset to null at the start
 * of every call.
 */
package com.caltabex.hint.workoutssummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.retrofit.log.WorkoutsServiceProvider
import com.caltabex.hint.workoutssummary.server.model.EditWorkoutSummary

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditWorkoutSummaryManager {

    val editWorkoutSummaryResponseLiveData: LiveData<Any?>
        get() = getEditWorkoutSummaryResponseLiveData
    private val getEditWorkoutSummaryResponseLiveData: MutableLiveData<Any?> =
        MutableLiveData()

    val editWorkoutSummaryResponseErrorLiveData: LiveData<Any?>
        get() = getEditworkoutResponseErrorLiveData
    private val getEditworkoutResponseErrorLiveData: MutableLiveData<Any?> = MutableLiveData()


    fun postEditWorkoutSummary(body: EditWorkoutSummary, token: String) {
        // Clearing the error first means observers that ignore null see only an error from this
        // request, not one left over from an earlier call.
        getEditworkoutResponseErrorLiveData.postValue(null)
        val response = WorkoutsServiceProvider().workoutsLogService.editWorkoutSummary(
            "Bearer " + token,
            body
        )
        // The request runs asynchronously, and postValue can be called from any thread, so the
        // callbacks do not need to switch threads themselves.
        response.enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                // The body of a Void call is always null, so success is posted as Unit.
                if (response.isSuccessful) {
                    getEditWorkoutSummaryResponseLiveData.postValue(Unit)
                } else {
                    // An unsuccessful status goes through onFailure, so it posts only to the error
                    // LiveData.
                    onFailure(call, RuntimeException("Error in response!"))
                }
            }

            // localizedMessage may be null, and then observers that act only on non-null values
            // see nothing.
            override fun onFailure(call: Call<Void?>, t: Throwable) {
                getEditworkoutResponseErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }

}
