/*
 * Declares the recipe endpoints: create and update share one path and one body type and differ
 * only in using POST or PUT. A third call fetches the data needed to create a recipe.
 */
package com.caltabex.hint.retrofit.recipes

import com.caltabex.hint.home.dashboard.server.model.CreateRecipeRequiredDataResponse
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeDataModel

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface RecipesService {

    @POST("/api/recipes/")
    fun postCreateRecipe(@Header("Authorization") authToken: String, @Body recipe: CreateRecipeDataModel): Call<CreateRecipeDataModel>

    /**
     * The same CreateRecipeDataModel type is both sent and parsed back from the response.
     */
    @PUT("/api/recipes/")
    fun putUpdateRecipe(@Header("Authorization") authToken: String, @Body recipe: CreateRecipeDataModel): Call<CreateRecipeDataModel>

    @GET("/api/recipes/create/required_data")
    fun getCreateRecipeRequiredData(@Header("Authorization") authToken: String): Call<CreateRecipeRequiredDataResponse>

}
