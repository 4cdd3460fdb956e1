/*
 * Fetches one day's diet summary through Retrofit and publishes either the body or an error
 * message through two LiveData streams. Each fetch clears the old error, bumps a request counter
 * and enqueues the call. Callbacks drop their result unless they belong to the newest request.
 */
package com.caltabex.hint.dietsummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.dietsummary.server.model.DietSummaryResponse
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DietSummaryManager {
    private val _userNutritionInfoLiveData = MutableLiveData<DietSummaryResponse?>()
    val userNutritionInfoLiveData: LiveData<DietSummaryResponse?>
        get() = _userNutritionInfoLiveData

    private val _userNutritionInfoErrorLiveData = MutableLiveData<String?>()
    val userNutritionInfoErrorLiveData: LiveData<String?>
        get() = _userNutritionInfoErrorLiveData

    @Volatile
    private var latestRequestId = 0


    fun fetchDietSummary(date: Long, token: String) {
        _userNutritionInfoErrorLiveData.postValue(null)
        val requestId = ++latestRequestId
        FoodLogServiceProvider().foodLogService.getDietSummary("Bearer $token", date).enqueue(object: Callback<DietSummaryResponse> {
            override fun onFailure(call: Call<DietSummaryResponse>, t: Throwable) {
                // An answer to an older request is dropped, so quickly switching dates cannot show
                // a stale day.
                if (requestId != latestRequestId) return
                _userNutritionInfoErrorLiveData.postValue(t.localizedMessage)
            }

            override fun onResponse(call: Call<DietSummaryResponse>, response: Response<DietSummaryResponse>) {
                if (requestId != latestRequestId) return
                if (response.isSuccessful && response.body() != null) {
                    _userNutritionInfoLiveData.postValue(response.body())
                } else {
                    // A non-successful status or an empty body goes through the same error path,
                    // with a fixed message.
                    onFailure(call, RuntimeException("Response is not successful!"))
                }
            }
        })
    }
}
