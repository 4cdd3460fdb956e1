/*
 * Exposes the user's recipe pages, one recipe's details and a delete result as LiveData, each
 * mapped from streams owned by two API manager instances. The fetch and delete methods only
 * forward the token, page or id; results reach the UI solely through the mapped streams.
 * fetchInProgress is set before a page request and cleared when the list or its error is mapped,
 * so a paging view can skip overlapping loads.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.userrecipes

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.log.server.FoodDetailsApiManager
import com.caltabex.hint.log.server.FoodLogApiManager
import com.caltabex.hint.log.server.model.FoodDetailedInfo
import com.caltabex.hint.log.suggestions.model.EmptyUserRecipes
import com.caltabex.hint.log.suggestions.model.SuggestionsDataList

class UserRecipesViewModel : ViewModel() {
    private val foodLogApiManager = FoodLogApiManager()
    private val foodDetailsApiManager = FoodDetailsApiManager()
    private val getMyRecipesErrorLiveData: LiveData<String>
    private val getMyRecipesResponseLiveData: LiveData<SuggestionsDataList?>
    var fetchInProgress: Boolean = false
    /**
     * Page sent by the next fetch; nothing here advances it, so the caller updates it between
     * pages.
     */
    var currentPageNumber = 1
    fun getGetMyRecipesErrorLiveData() = getMyRecipesErrorLiveData
    fun getGetMyRecipesResponseLiveData() = getMyRecipesResponseLiveData

    fun fetchMyRecipes(token: String) {
        fetchInProgress = true
        foodLogApiManager.getUserRecipes(token, currentPageNumber)
    }


    private val recipeDetailsLiveData: LiveData<FoodDetailedInfo?>
    private val recipeDetailsErrorLiveData: LiveData<String>
    private val deleteRecipeStatusLiveData: LiveData<Boolean>
    /**
     * Must stay below the manager fields, since Kotlin runs property initializers and init blocks
     * in source order; placed earlier, the managers would still be null here.
     */
    init {
        // loading is needed to show whether pagination previous load operation is complete
        getMyRecipesErrorLiveData =
            Transformations.map(foodLogApiManager.getUserRecipesErrorLiveData()) {
                // Transformations.map runs only while the result is observed, so without an
                // observer this flag stays true after a failure.
                fetchInProgress = false
                it
            }
        getMyRecipesResponseLiveData =
            Transformations.map(foodLogApiManager.getUserRecipesResponseLiveData()) {
                fetchInProgress = false
                val data = SuggestionsDataList.build(it?.items?.filterNotNull(), it?.metadata, false)
                // nothing on the first page: show the empty state item
                if (data.searchResults.isNullOrEmpty() && (it?.metadata?.page ?: 0) <= 1) {
                    data.searchResults?.add(EmptyUserRecipes())
                }
                data
            }
        recipeDetailsLiveData =
            Transformations.map(foodDetailsApiManager.getFoodDetailsResponseLiveData()) {
                return@map it
            }
        recipeDetailsErrorLiveData =
            Transformations.map(foodDetailsApiManager.getErrorLiveData()) {
                return@map it
            }
        deleteRecipeStatusLiveData =
            Transformations.map(foodLogApiManager.getDeleteUserRecipeStatusLiveData()) {
                return@map it
            }
    }

    fun getRecipeDetailsLiveData() = recipeDetailsLiveData
    fun getRecipeDetailsErrorLiveData() = recipeDetailsErrorLiveData
    fun getDeleteRecipeStatusLiveData() = deleteRecipeStatusLiveData

    fun fetchRecipeDetails(token: String,id:Long) {
        // Only this call adds the Bearer prefix; the list and delete calls pass the token
        // unchanged.
        foodDetailsApiManager.getFoodDetails("Bearer $token",id)
    }

    fun deleteRecipe(token: String,id:Long) {
        foodLogApiManager.deleteUserRecipe(token,id)
    }

    fun clear() {
        foodLogApiManager.clearUserRecipesData()
    }

    fun clearRecipeDetails(){
        foodDetailsApiManager.clearFoodDetailsData()
    }
}
