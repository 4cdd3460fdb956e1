/*
 * Wraps a FoodLogApiManager: getFavoriteRecipes starts a fetch, and its outcome later arrives
 * through the manager's LiveData, which this class exposes again as read-only streams.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.log.server.FoodLogApiManager
import com.caltabex.hint.log.suggestions.model.SuggestionsDataList

class FavoriteRecipesViewModel: ViewModel() {

    private val foodLogApiManager = FoodLogApiManager()

    val getFavoritesErrorLiveData: LiveData<String> =
        Transformations.map(foodLogApiManager.getFavoritesErrorLiveData()) { it }

    /**
     * Each raw response is converted with buildUserFavorites; like any Transformations.map, this
     * runs only while something observes it.
     */
    val getFavoritesResponseLiveData: LiveData<SuggestionsDataList> =
        Transformations.map(foodLogApiManager.getFavoritesResponseLiveData()) { favoritesResponse ->
            SuggestionsDataList.buildUserFavorites(
                recipes = favoritesResponse
            )
        }

    fun getFavoriteRecipes(token: String) {
        foodLogApiManager.getFavorites(token)
    }

}
