/*
 * Wraps three recipes service calls: loading the data needed to build a recipe, creating a recipe
 * and updating one, each sending the token as a Bearer header. Each call has its own success and
 * error MutableLiveData pair, and its callback posts to exactly one of the two. The calls are
 * independent, and a repeated call of the same kind posts over the earlier result without checking
 * which request it came from.
 */
package com.caltabex.hint.home.dashboard.server

import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.home.dashboard.server.model.CreateRecipeRequiredDataResponse
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeDataModel
import com.caltabex.hint.retrofit.recipes.RecipesServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecipesDataManager {
    /**
     * These fields are public MutableLiveData, so screens observe the same objects the callbacks
     * post into.
     */
    val createRecipeRequiredDataLiveResponse =
            MutableLiveData<CreateRecipeRequiredDataResponse>()

    val createRecipeRequiredDataErrorLiveResponse =
            MutableLiveData<String>()

    val createRecipeLiveResponse =
            MutableLiveData<CreateRecipeDataModel>()

    val createRecipeErrorLiveResponse =
            MutableLiveData<String>()

    val updateRecipeLiveResponse =
            MutableLiveData<CreateRecipeDataModel>()

    val updateRecipeErrorLiveResponse =
            MutableLiveData<String>()

    fun fetchCreateRecipeRequiredData(token: String) {
        RecipesServiceProvider().recipesService.getCreateRecipeRequiredData("Bearer $token").enqueue(object : Callback<CreateRecipeRequiredDataResponse> {
            override fun onResponse(
                    call: Call<CreateRecipeRequiredDataResponse>,
                    response: Response<CreateRecipeRequiredDataResponse>
            ) {
                // A non-2xx status or a missing body becomes a RuntimeException passed to
                // onFailure, so observers see "Data Missing in response!" on the error stream.
                // createRecipe and updateRecipe repeat this pattern.
                if (response.isSuccessful && response.body() != null) {
                    createRecipeRequiredDataLiveResponse.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Data Missing in response!"))
                }
            }

            override fun onFailure(call: Call<CreateRecipeRequiredDataResponse>, t: Throwable) {
                // No error value is reset before a call, so an old message stays on the error
                // stream until a later failure replaces it.
                createRecipeRequiredDataErrorLiveResponse.postValue(t.message)
            }
        })
    }

    fun createRecipe(token: String, recipe: CreateRecipeDataModel) {
        RecipesServiceProvider().recipesService.postCreateRecipe("Bearer $token", recipe).enqueue(object : Callback<CreateRecipeDataModel> {
            override fun onResponse(
                    call: Call<CreateRecipeDataModel>,
                    response: Response<CreateRecipeDataModel>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    createRecipeLiveResponse.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Data Missing in response!"))
                }
            }

            override fun onFailure(call: Call<CreateRecipeDataModel>, t: Throwable) {
                createRecipeErrorLiveResponse.postValue(t.message)
            }
        })
    }

    /**
     * Sends the whole model with PUT and expects the saved model back. The result is posted on
     * update streams that are kept apart from createRecipe's.
     */
    fun updateRecipe(token: String, recipe: CreateRecipeDataModel) {
        RecipesServiceProvider().recipesService.putUpdateRecipe("Bearer $token", recipe).enqueue(object : Callback<CreateRecipeDataModel> {
            override fun onResponse(
                    call: Call<CreateRecipeDataModel>,
                    response: Response<CreateRecipeDataModel>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    updateRecipeLiveResponse.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Data Missing in response!"))
                }
            }

            override fun onFailure(call: Call<CreateRecipeDataModel>, t: Throwable) {
                updateRecipeErrorLiveResponse.postValue(t.message)
            }
        })
    }
}
