/*
 * Sends food-detail and favorite requests through the Retrofit food log service and publishes the
 * results into LiveData, which callers observe instead of receiving return values. Each request
 * resets its LiveData to null before enqueuing, and the asynchronous callbacks post the outcome
 * later, so observers should treat null as no result yet. Adding and removing a favorite share one
 * Boolean status, so only the last outcome posted is visible.
 */
package com.caltabex.hint.log.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.log.server.model.FoodDetailedInfo
import com.caltabex.hint.log.server.model.UserFavoriteData
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FoodDetailsApiManager {

    private val tag = "FoodDetailsApiManager"
    /**
     * Holds the last successful details body. postValue hands the value to the main thread, so
     * callbacks can write to it from any thread.
     */
    private val getFoodDetailsResponseLiveData = MutableLiveData<FoodDetailedInfo>()
    private val errorLiveData = MutableLiveData<String>()
    private val userFavoriteStatusLiveData = MutableLiveData<Boolean>()

    /**
     * Resets both details and error to null, so an observer attached later sees neither a stale
     * result nor an old message.
     */
    fun clearFoodDetailsData() {
        getFoodDetailsResponseLiveData.postValue(null)
        errorLiveData.postValue(null)
    }

    fun getUserFavoritesStatusLiveData(): LiveData<Boolean> {
        return userFavoriteStatusLiveData
    }

    fun getFoodDetailsResponseLiveData(): LiveData<FoodDetailedInfo> {
        return getFoodDetailsResponseLiveData
    }

    fun getErrorLiveData(): LiveData<String> {
        return errorLiveData
    }

    fun addUserFavorite(token: String, userFavoriteData: UserFavoriteData) {
        // Cleared first so that the posted value belongs to this request. False covers both a
        // network failure and a non-2xx response.
        userFavoriteStatusLiveData.postValue(null)
        // Each call builds a new service provider. The token gets a Bearer prefix and the recipe
        // ID is sent as a string.
        FoodLogServiceProvider().foodLogService.addUserFavorite(
            "Bearer $token",
            userFavoriteData.recipeID.toString()
        )
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    userFavoriteStatusLiveData.postValue(false)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    userFavoriteStatusLiveData.postValue(response.isSuccessful)
                }
            })
    }

    fun removeUserFavorite(token: String, id: Long) {
        userFavoriteStatusLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService.removeUserFavorite(
            "Bearer $token",
            id.toString()
        )
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    userFavoriteStatusLiveData.postValue(false)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    userFavoriteStatusLiveData.postValue(response.isSuccessful)
                }
            })
    }

    fun getFoodDetails(token: String, id: Long) {
        errorLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService.getFoodDetailedInfo(token, id)
            .enqueue(object : Callback<FoodDetailedInfo> {
                override fun onFailure(call: Call<FoodDetailedInfo>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    errorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(
                    call: Call<FoodDetailedInfo>,
                    response: Response<FoodDetailedInfo>
                ) {
                    // A 2xx reply with an empty body is routed to onFailure, so observers get the
                    // generic error message rather than a null details value.
                    if (response.isSuccessful && response.body() != null) {
                        val responseBody: FoodDetailedInfo? = response.body()

                        getFoodDetailsResponseLiveData.postValue(responseBody)
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }
}
