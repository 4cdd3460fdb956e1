/*
 * Declares the food, recipe, water, fasting and diet-summary endpoints as a Retrofit interface,
 * which FoodLogServiceProvider turns into a runtime proxy with Gson conversion. Every method takes
 * the Authorization header value first, and each returns an unexecuted Call that runs only when
 * the caller invokes execute or enqueue. The leading "/" on each path makes Retrofit resolve it
 * against the host of the base URL, dropping any path the base URL carries. Date parameters are
 * Longs placed in the path. Removing logged meal or water entries goes through a POST to a delete
 * path, with the edit object as the body.
 */
package com.caltabex.hint.retrofit.log

import com.caltabex.hint.dietsummary.server.model.DietSummaryResponse
import com.caltabex.hint.home.dashboard.server.model.RecipeCategories
import com.caltabex.hint.log.landing.ui.details.model.FoodLogCartList
import com.caltabex.hint.log.server.model.FastingLog
import com.caltabex.hint.log.server.model.FoodDetailedInfo
import com.caltabex.hint.log.server.model.FoodLogSuggestions
import com.caltabex.hint.log.server.model.FoodLoggedResponse
import com.caltabex.hint.log.server.model.FoodSearchResponse
import com.caltabex.hint.log.server.model.Recipe
import com.caltabex.hint.log.server.model.WaterLogData
import com.caltabex.hint.mealsummary.server.model.EditMealSummary
import com.caltabex.hint.mealsummary.server.model.MealSummaryResponse
import com.caltabex.hint.watersummary.server.model.EditWaterSummary
import com.caltabex.hint.watersummary.server.model.WaterSummaryResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Food log service is used for calling food log related API requests
 */
interface FoodLogService {
    /**
     * get food suggestions for user based on meal type from server
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/food_logging")
    fun getFoodLogSuggestions(@Header("Authorization") token: String,
                              @Query("mealType") mealType: String,
                              @Query("limit") limit: Int): Call<FoodLogSuggestions>

    /**
     * Sends HTTP DELETE to /api/recipes/user/{id} with recipeId placed in the path, so a recipeId
     * of "42" yields DELETE /api/recipes/user/42. No body is sent, even though the JSON
     * Content-Type header is set. The result is Call<Void>, so no body is converted and the caller
     * learns the outcome only from the response code (for example isSuccessful), or from onFailure
     * for network errors. This path differs from removeUserFavorite, which targets
     * /api/recipes/{id}/favorites, so the two calls must not be swapped.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @DELETE("/api/recipes/user/{id}")
    fun deleteUserRecipe(@Header("Authorization") token: String, @Path("id") recipeId: String): Call<Void>


    /**
     * search recipes on server by text
     */
    @GET("/api/recipes/")
    fun getSearchResults(@Header("Authorization") token: String,
                              @Query("page") int: Int,
                              @Query("search") searchString: String,
                              @Query("per") number:Int): Call<FoodSearchResponse>

    /**
     * get food suggestions for user based on category tags from server
     */
    @GET("/api/recipes/")
    fun getFoodLogSuggestionsForCategory(@Header("Authorization") token: String,
                                         @Query("page") int: Int,
                                         @Query("tags") category: String,
                                         @Query("per") number:Int): Call<FoodSearchResponse>

    /**
     * log food to server
     */
    @POST("/api/logging/food_logging")
    fun logFood(@Header("Authorization") token: String, @Body body: FoodLogCartList): Call<FoodLoggedResponse>

    /**
     * get meal summary for specific meal type on a particular date
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/food_logging/{date}/summary/{mealType}")
    fun getMealSummary(@Header("Authorization") token: String,
                         @Path("mealType") mealType: String,
                         @Path("date") date: Long): Call<MealSummaryResponse>

    /**
     * get water summary for a particular date
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/water_logging/{date}/summary")
    fun getWaterSummary(@Header("Authorization") token: String,
                       @Path("date") date: Long): Call<WaterSummaryResponse>

    /**
     * get diet summary for a particular date
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/dietSummary/{date}")
    fun getDietSummary(@Header("Authorization") token: String,
                        @Path("date") date: Long): Call<DietSummaryResponse>

    /**
     * edit meal summary
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("/api/logging/food_logging/delete")
    fun editMealSummary(@Header("Authorization") token: String, @Body body: EditMealSummary): Call<Void>

    /**
     * edit water summary
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("/api/logging/water_logging/delete")
    fun editWaterSummary(@Header("Authorization") token: String, @Body body: EditWaterSummary): Call<Void>

    /**
     * get food detailed info for a particular food
     */
    @GET("/api/recipes/details/{recipe_id}")
    fun getFoodDetailedInfo(@Header("Authorization") token: String,
                            @Path("recipe_id") int: Long):
            Call<FoodDetailedInfo>

    /**
     * get user's favorite recipes
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/recipes/favorites")
    fun getUserFavorites(@Header("Authorization") token: String):
            Call<ArrayList<Recipe>>

    /**
     * Add user favorite
     */
    @PUT("/api/recipes/{id}/favorites")
    @Headers("Content-Type: application/json", "Accept: application/json")
    fun addUserFavorite(@Header("Authorization") token: String, @Path("id") recipeId: String): Call<Void>


    /**
     * Remove user favorite
     */
    @DELETE("/api/recipes/{id}/favorites")
    @Headers("Content-Type: application/json", "Accept: application/json")
    fun removeUserFavorite(@Header("Authorization") token: String, @Path("id") recipeId: String): Call<Void>

    /**
     * log water to server
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("/api/logging/water_logging")
    fun logWater(@Header("Authorization") token: String, @Body body: WaterLogData): Call<Void>

    /**
     * log fasting to server
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("/api/logging/fasting")
    fun logFasting(@Header("Authorization") token: String, @Body body: FastingLog): Call<Void>

    /**
     * Get recipes categories.
     */
    @GET("/api/recipes/categories")
    fun getRecipesCategories(@Header("Authorization") token: String): Call<RecipeCategories>

    /**
     * Get user recipes
     */
    @GET("/api/recipes/user")
    fun getUserRecipes(@Header("Authorization") token: String,
                       @Query("page") int: Int,
                       @Query("per") number:Int,
                       @Query("sort") sortby: String): Call<FoodSearchResponse>

}
