/*
 * Sends an EditWaterSummary body to the food log service's editWaterSummary endpoint with a Bearer
 * token and reports the outcome through two LiveData streams. Before each request the error stream
 * is reset to null. Afterwards, a successful status posts Unit to the response stream and anything
 * else posts an error message.
 */
package com.caltabex.hint.watersummary.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider
import com.caltabex.hint.watersummary.server.model.EditWaterSummary
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditWaterSummaryManager {
    private val getEditWaterSummaryResponseLiveData = MutableLiveData<Any>()
    val editWaterSummaryResponseLiveData: LiveData<Any> = getEditWaterSummaryResponseLiveData

    private val getEditwaterResponseErrorLiveData = MutableLiveData<Any>()
    val editWaterSummaryResponseErrorLiveData: LiveData<Any> = getEditwaterResponseErrorLiveData

    fun postEditWaterSummary(body: EditWaterSummary, token: String) {
        // Because of this reset, observers of the error stream must treat null as meaning no
        // error.
        getEditwaterResponseErrorLiveData.postValue(null)
        // A new service provider is built for each call and the request runs asynchronously, so
        // results arrive later through postValue.
        FoodLogServiceProvider()
            .foodLogService
            .editWaterSummary("Bearer $token", body).enqueue(object : Callback<Void?> {
                override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                    // The body of a Void call is always null, so success is posted as Unit.
                    if (response.isSuccessful) {
                        getEditWaterSummaryResponseLiveData.postValue(Unit)
                    } else {
                        // A non-successful status goes through onFailure, so callers see a single
                        // error path.
                        onFailure(call, RuntimeException("Error in response!"))
                    }
                }

                override fun onFailure(call: Call<Void?>, t: Throwable) {
                    // Both transport errors and the RuntimeException raised for a bad status end
                    // up here. A throwable without a message posts null, which is the same value
                    // as the reset.
                    getEditwaterResponseErrorLiveData.postValue(t.localizedMessage)
                }
            })
    }

}
