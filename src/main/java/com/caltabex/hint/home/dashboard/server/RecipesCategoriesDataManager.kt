/*
 * Fetches recipe categories on each call and publishes either the categories or an error message
 * through separate LiveData streams. Nothing is cached and replies are not matched to requests, so
 * each reply overwrites the last posted value.
 */
package com.caltabex.hint.home.dashboard.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.home.dashboard.server.model.RecipeCategories
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecipesCategoriesDataManager {
    private val recipesCategoriesMutableLiveData = MutableLiveData<RecipeCategories>()

    private val recipesCategoriesErrorMutableLiveData = MutableLiveData<String>()

    val recipesCategoriesLiveData: LiveData<RecipeCategories>
        get() = recipesCategoriesMutableLiveData

    val recipesCategoriesErrorLiveData: LiveData<String>
        get() = recipesCategoriesErrorMutableLiveData

    fun fetchRecipesCategories(token: String) {
        // The error stream is reset to null before each request, so observers should treat null as
        // meaning no error.
        recipesCategoriesErrorMutableLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService.getRecipesCategories("Bearer $token").enqueue(object : Callback<RecipeCategories> {
            override fun onResponse(call: Call<RecipeCategories>, response: Response<RecipeCategories>) {
                if (response.isSuccessful && response.body() != null) {
                    recipesCategoriesMutableLiveData.postValue(response.body())
                } else {
                    // A failed status or an empty body reuses onFailure, so it reaches observers
                    // as this RuntimeException's message.
                    onFailure(call, RuntimeException("Data Missing in response!"))
                }
            }

            override fun onFailure(call: Call<RecipeCategories>, t: Throwable) {
                recipesCategoriesErrorMutableLiveData.postValue(t.localizedMessage)
            }
        })
    }
}
