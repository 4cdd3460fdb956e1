/*
 * Runs the food-log REST calls through FoodLogServiceProvider's foodLogService and reports every
 * outcome through LiveData. Each request method first posts null to reset its outputs, then
 * enqueues a Retrofit call with the token sent as "Bearer " plus the token. The callbacks post a
 * body, a success flag or a fixed error message. Category suggestions and free-text search share
 * getSearchResponseLiveData and lastSearchedPhrase, so a result reaches observers only if it
 * matches the latest phrase. The food, fasting and water log calls all run clear() first, so
 * starting any one of them resets the results of the other two.
 */
package com.caltabex.hint.log.server

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.log.landing.ui.details.model.FoodLogCartList
import com.caltabex.hint.log.server.model.FastingLog
import com.caltabex.hint.log.server.model.FoodLogSuggestions
import com.caltabex.hint.log.server.model.FoodLoggedResponse
import com.caltabex.hint.log.server.model.FoodSearchResponse
import com.caltabex.hint.log.server.model.Recipe
import com.caltabex.hint.log.server.model.WaterLogData
import com.caltabex.hint.retrofit.log.FoodLogServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FoodLogApiManager {

    /**
     * Number of results requested by getSuggestions for a meal type.
     */
    private val defaultNoOfResults = 5
    private val tag = "FoodLogApiManager"

    /**
     * Receives bodies from both getSuggestionsForCategory and getSearchResults, so one observer
     * sees both kinds of result.
     */
    private val getSuggestionsResponseLiveData = MutableLiveData<FoodLogSuggestions>()
    private val getSearchResponseLiveData = MutableLiveData<FoodSearchResponse>()
    /**
     * Written by getSuggestions, getSuggestionsForCategory and getSearchResults, so a failure in
     * any of the three shows up here.
     */
    private val suggestionsErrorLiveData = MutableLiveData<String>()
    private val logFoodResponseLiveData = MutableLiveData<FoodLoggedResponse>()
    /**
     * Only ever posted null or false. A successful log is seen as a non-null value in
     * logFoodResponseLiveData.
     */
    private val logFoodStatusLiveData = MutableLiveData<Boolean>()
    private val searchStatusLiveData = MutableLiveData<Boolean>()
    private val logFastingStatusLiveData = MutableLiveData<Boolean>()
    private val logWaterStatusLiveData = MutableLiveData<Boolean>()
    private val getFavoritesResponseLiveData = MutableLiveData<ArrayList<Recipe>>()
    private val favoritesErrorLiveData = MutableLiveData<String>()
    private val deleteUserRecipeStatusLiveData = MutableLiveData<Boolean>()
    private val userRecipesResponseLiveData = MutableLiveData<FoodSearchResponse>()
    private val userRecipesErrorLiveData = MutableLiveData<String>()
    /**
     * Page size sent with category and text searches.
     */
    private val PER_PAGE_SIZE = 25
    /**
     * Page size for getUserRecipes. The "dsc" argument there is passed through as given.
     */
    private val USER_RECIPES_PER_PAGE_SIZE = 12

    /**
     * Phrase of the latest text search, or null after a clear. Response callbacks compare each
     * body's metadata.misc.search against it.
     */
    private var lastSearchedPhrase : String? = null
    /**
     * The getters return the mutable holders typed as LiveData, so observers can read them but
     * only this class posts values.
     */
    fun getFavoritesResponseLiveData():LiveData<ArrayList<Recipe>> {
        return getFavoritesResponseLiveData
    }

    fun getUserRecipesResponseLiveData():LiveData<FoodSearchResponse> {
        return userRecipesResponseLiveData
    }

    fun getUserRecipesErrorLiveData():LiveData<String> {
        return userRecipesErrorLiveData
    }

    fun getSuggestionsResponseLiveData() : LiveData<FoodLogSuggestions> {
        return getSuggestionsResponseLiveData
    }

    fun getSearchResponseLiveData() : LiveData<FoodSearchResponse> {
        return getSearchResponseLiveData
    }

    fun getSuggestionsErrorLiveData() : LiveData<String> {
        return suggestionsErrorLiveData
    }

    fun getFoodLoggingResponseLiveData() : LiveData<FoodLoggedResponse> {
        return logFoodResponseLiveData
    }

    fun getFoodLoggingStatusLiveData() : LiveData<Boolean> {
        return logFoodStatusLiveData
    }

    fun getFastingLoggingStatusLiveData() : LiveData<Boolean> {
        return logFastingStatusLiveData
    }

    fun getWaterLoggingStatusLiveData() : LiveData<Boolean> {
        return logWaterStatusLiveData
    }

    fun getSearchStatusLiveData() : LiveData<Boolean> {
        return searchStatusLiveData
    }

    /**
     * Nulling the phrase turns off filtering for category results and makes getSearchResults drop
     * any reply still in flight. Posting null tells observers to empty the list.
     */
    fun clearSearchData() {
        lastSearchedPhrase = null
        getSearchResponseLiveData.postValue(null)
    }

    fun clearUserRecipesData() {
        userRecipesResponseLiveData.postValue(null)
    }

    /**
     * Fetches one page of suggestions for a category into the shared search LiveData. Filtering
     * depends on whether a text search is active when the reply arrives, not when the request was
     * sent.
     */
    fun getSuggestionsForCategory(token:String,
                                  categoryString:String,
                                  pageNumber:Int) {
        FoodLogServiceProvider().foodLogService
            .getFoodLogSuggestionsForCategory("Bearer " + token,
                                              pageNumber,
                                              categoryString,
                                              PER_PAGE_SIZE)
            .enqueue(object : Callback<FoodSearchResponse> {
                override fun onFailure(call: Call<FoodSearchResponse>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    suggestionsErrorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(call: Call<FoodSearchResponse>,
                                        response: Response<FoodSearchResponse>) {
                    // A 2xx reply with a null body counts as a failure and goes through the error
                    // branch below.
                    if (response.isSuccessful && response.body() != null) {
                        // With no active phrase, category results are posted without checking
                        // metadata. For example, after clearSearchData a category page is shown
                        // even if its metadata names some search.
                        if (lastSearchedPhrase == null) {
                            getSearchResponseLiveData.postValue(response.body())
                        } else {
                            // Drop results that don't belong to the latest search phrase
                            val search = response.body()?.metadata?.misc?.search
                            // While a phrase is set, a body with no metadata search value is
                            // dropped without any error being posted.
                            if (search == null) return
                            if (search == lastSearchedPhrase) {
                                getSearchResponseLiveData.postValue(response.body())
                            }
                        }
                    } else {
                        // Non-2xx or bodiless replies reuse onFailure, so they are logged and post
                        // the same user-facing error string.
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    fun getSuggestions(token : String, mealType : String) {
        // Clearing the error first means an observer showing the previous failure drops it as soon
        // as a new request starts.
        suggestionsErrorLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService
            .getFoodLogSuggestions("Bearer "+token, mealType, defaultNoOfResults)
            .enqueue(object : Callback<FoodLogSuggestions> {

                override fun onFailure(call: Call<FoodLogSuggestions>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    suggestionsErrorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(call: Call<FoodLogSuggestions>,
                                        response: Response<FoodLogSuggestions>) {
                    // Unlike the other fetches, a successful reply is posted even if its body is
                    // null.
                    if (response.isSuccessful) {
                        getSuggestionsResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    fun getSearchResults(token : String, searchString : String?, pageNumber: Int) {
        // A null or empty phrase clears results and resets the phrase. Any search response still
        // in flight after this is dropped.
        if (searchString == null || searchString.isEmpty()) {
            clearSearchData()
            return
        }
        // The phrase is set before the call is enqueued. A reply to an earlier phrase that lands
        // afterwards then fails the comparison below.
        lastSearchedPhrase = searchString
        // Resets the search status. Nothing in this class posts a non-null value to it.
        searchStatusLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService
            .getSearchResults("Bearer "+token, pageNumber, searchString, PER_PAGE_SIZE)
            .enqueue(object : Callback<FoodSearchResponse> {

                override fun onFailure(call: Call<FoodSearchResponse>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    // Search failures are reported on the suggestions error channel, not on a
                    // dedicated search one.
                    suggestionsErrorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(call: Call<FoodSearchResponse>,
                                        response: Response<FoodSearchResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        // Responses can arrive out of order. If "app" is typed and then "apple", a
                        // late "app" response carries search "app", not "apple", so it is dropped.
                        // When no phrase is set, the search was cleared and the body is dropped.
                        if (lastSearchedPhrase == null) {
                            return
                        } else {
                            // Drop results that don't belong to the latest search phrase
                            val search = response.body()?.metadata?.misc?.search
                            // Only bodies whose metadata search exactly equals the current phrase
                            // are posted. A missing value is dropped just like a mismatch.
                            if (search == null) return
                            if (search == lastSearchedPhrase) {
                                getSearchResponseLiveData.postValue(response.body())
                            }
                        }
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    fun logFood(token : String, foodLogCartList: FoodLogCartList) {
        // clear() already posts null to logFoodResponseLiveData. LiveData delivers only the last
        // value posted before the main thread runs, so observers may see a single null.
        clear()
        logFoodResponseLiveData.postValue(null)
        logFoodStatusLiveData.postValue(null)

        FoodLogServiceProvider()
            .foodLogService
            .logFood("Bearer $token", foodLogCartList)
            .enqueue(object: Callback<FoodLoggedResponse> {
                override fun onResponse(call: Call<FoodLoggedResponse>,
                                        response: Response<FoodLoggedResponse>) {
                    // An unsuccessful reply or an empty body posts null. That looks the same as
                    // the reset value, and logFoodStatusLiveData stays null in that case.
                    logFoodResponseLiveData.postValue(
                        if (response.isSuccessful && response.body() != null) {
                            response.body()
                        } else null
                    )
                }

                override fun onFailure(call: Call<FoodLoggedResponse>, t: Throwable) {
                    // Only transport failures such as no network reach here and set the status to
                    // false.
                    logFoodStatusLiveData.postValue(false)
                }
            })
    }

    fun logFasting(token : String, fastingLog: FastingLog) {
        clear()
        logFastingStatusLiveData.postValue(null)

        FoodLogServiceProvider()
            .foodLogService
            .logFasting("Bearer $token", fastingLog)
            .enqueue(object: Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Success is judged by the HTTP status alone, since the Void body carries
                    // nothing.
                    logFastingStatusLiveData.postValue(response.isSuccessful)
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    logFastingStatusLiveData.postValue(false)
                }
            })
    }

    fun logWater(token : String, waterLogData: WaterLogData) {
        clear()
        logWaterStatusLiveData.postValue(null)

        FoodLogServiceProvider()
            .foodLogService
            .logWater("Bearer $token", waterLogData)
            .enqueue(object: Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Posts true for any 2xx reply and false for any other status code.
                    logWaterStatusLiveData.postValue(response.isSuccessful)
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // A network failure reports the same false as an HTTP error, so observers
                    // cannot tell them apart.
                    logWaterStatusLiveData.postValue(false)
                }
            })
    }

    fun getFavoritesErrorLiveData():LiveData<String> {
        return favoritesErrorLiveData
    }

    fun getDeleteUserRecipeStatusLiveData() : LiveData<Boolean> {
        return deleteUserRecipeStatusLiveData
    }

    fun getFavorites(token : String) {
        // Reset before the request, so a leftover error message is not shown alongside fresh
        // favorites.
        favoritesErrorLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService
            .getUserFavorites("Bearer " + token)
            .enqueue(object : Callback<ArrayList<Recipe>> {
                override fun onResponse(call: Call<ArrayList<Recipe>>, response: Response<ArrayList<Recipe>>) {
                    // The list is posted only when a body exists. An empty list is still posted as
                    // a valid result.
                    if (response.isSuccessful && response.body() != null) {
                        getFavoritesResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }

                override fun onFailure(call: Call<ArrayList<Recipe>>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    favoritesErrorLiveData.postValue("Fetch Failed, please try again!")
                }
            })
    }

    fun deleteUserRecipe(token : String, recipeId : Long) {
        deleteUserRecipeStatusLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService
            .deleteUserRecipe("Bearer "+token, recipeId.toString())
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Observers see null while the call is pending, then true or false. A caller
                    // can use this to tell when to refresh getUserRecipes.
                    deleteUserRecipeStatusLiveData.postValue(response.isSuccessful)
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    deleteUserRecipeStatusLiveData.postValue(false)
                }
            })
    }

    fun getUserRecipes(token : String, pageNumber : Int) {
        // Pages are requested by number with a fixed size of USER_RECIPES_PER_PAGE_SIZE. Each
        // reply replaces the previous value, so any combining of pages is left to the observer.
        userRecipesErrorLiveData.postValue(null)
        FoodLogServiceProvider().foodLogService
            .getUserRecipes("Bearer "+token, pageNumber,
                USER_RECIPES_PER_PAGE_SIZE, "dsc")
            .enqueue(object : Callback<FoodSearchResponse> {
                override fun onResponse(call: Call<FoodSearchResponse>,
                                        response: Response<FoodSearchResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        // Replies are not filtered here the way search results are, so an older
                        // page request that finishes late overwrites a newer one.
                        userRecipesResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }

                override fun onFailure(call: Call<FoodSearchResponse>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    userRecipesErrorLiveData.postValue("Fetch Failed, please try again!")
                }
            })
    }

    /**
     * Resets the log outputs before a new log call, so an observer does not react again to the
     * result of an earlier call. logFoodStatusLiveData is not reset here. logFood resets it
     * itself, while the fasting and water paths leave it as it was.
     */
    private fun clear() {
        logFoodResponseLiveData.postValue(null)
        logWaterStatusLiveData.postValue(null)
        logFastingStatusLiveData.postValue(null)
    }

}
