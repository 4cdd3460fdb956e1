/*
 * Runs paged ingredient searches against the ingredients service and publishes the results and the
 * error text through two LiveData streams. A generation counter is raised by every new search and
 * every clear. A reply whose captured generation no longer matches the counter is dropped. Empty
 * input clears the results instead of calling the server.
 */
package com.caltabex.hint.home.dashboard.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.retrofit.ingredients.IngredientsServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IngredientsDataManager {
    private val tag = "IngredientsDataManager"

    private var lastSearchedPhrase: String? = null

    /**
     * Each request captures its own value. For example, searching "egg" sets it to 1 and then
     * "eggs" sets it to 2, so a late reply for "egg" sees 1 != 2 and is ignored.
     */
    private var searchGeneration = 0

    private val searchResponseMutableLiveData =
            MutableLiveData<IngredientsSearchResponse>()

    private val searchResponseErrorMutableLiveData =
            MutableLiveData<String>()

    val searchResponseLiveData: LiveData<IngredientsSearchResponse>
        get() = searchResponseMutableLiveData

    val searchResponseErrorLiveData: LiveData<String>
        get() = searchResponseErrorMutableLiveData

    fun clearSearchData() {
        // Raising the counter also voids any reply still in flight, so that reply cannot refill
        // the list after null is posted.
        searchGeneration++
        searchResponseMutableLiveData.postValue(null)
    }

    fun getSearchResults(
            token: String,
            searchString: String?,
            pageNumber: Int
    ) {
        if ( !searchString.isNullOrEmpty() ) {
            lastSearchedPhrase = searchString
            val requestGeneration = ++searchGeneration
            // Resets the previous error before the request, so observers stop showing it.
            searchResponseErrorMutableLiveData.postValue(null)
            IngredientsServiceProvider().ingredientsService.getSearchResults("Bearer $token", pageNumber, searchString, 25).enqueue(object : Callback<IngredientsSearchResponse> {
                override fun onFailure(
                        call: Call<IngredientsSearchResponse>,
                        t: Throwable
                ) {
                    Log.e(tag, t.localizedMessage ?: "")
                    searchResponseErrorMutableLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(
                        call: Call<IngredientsSearchResponse>,
                        response: Response<IngredientsSearchResponse>
                ) {
                    if (requestGeneration != searchGeneration) return
                    if (response.isSuccessful && response.body() != null) {
                        searchResponseMutableLiveData.postValue(response.body())
                    } else {
                        // A non-2xx status or an empty body is sent to onFailure. That posts the
                        // fixed user message, and only the exception text is logged.
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
        } else {
            clearSearchData()
            lastSearchedPhrase = null
        }
    }
}
