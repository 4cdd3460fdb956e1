/*
 * Sends the log ids of a meal's chosen recipes to the food-log service and reports the outcome
 * through two LiveData streams. postEditDietSummary clears the error stream and then enqueues the
 * call without blocking. When the call finishes, postValue hands the result to observers on the
 * main thread. A success puts a value on the result stream. A failed status or a network failure
 * puts the throwable's message on the error stream. Callers only observe the read-only views.
 */
package com.caltabex.hint.mealsummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.mealsummary.server.model.EditMealSummary
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditMealSummaryManager {

    /**
     * Typed Any because the call returns no body, so the value only marks that the edit succeeded.
     */
    private val mutableEditMealSummaryResponseLiveData: MutableLiveData<Any> = MutableLiveData()
    private val mutableEditMealResponseErrorLiveData: MutableLiveData<String> = MutableLiveData()

    val editMealSummaryResponseLiveData: LiveData<Any> =
        mutableEditMealSummaryResponseLiveData

    val editMealSummaryResponseErrorLiveData: LiveData<String> =
        mutableEditMealResponseErrorLiveData

    fun postEditDietSummary(body: EditMealSummary, token: String) {
        // Clearing first lets observers that check for null tell an earlier error apart from this
        // call's outcome.
        mutableEditMealResponseErrorLiveData.postValue(null)
        // A new provider is built on each call, and the token is sent with a Bearer prefix.
        FoodLogServiceProvider().foodLogService.editMealSummary(
            "Bearer $token",
            body
        ).enqueue(object : Callback<Void> {

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // The body of a Void call is always null, so success is posted as Unit.
                if (response.isSuccessful) {
                    mutableEditMealSummaryResponseLiveData.postValue(Unit)
                } else {
                    // A failed status goes through onFailure, so every error reaches the same
                    // path.
                    onFailure(call, RuntimeException("Error in response!"))
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                // A throwable with no message posts null here, the same value as the cleared
                // state.
                mutableEditMealResponseErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }
}
