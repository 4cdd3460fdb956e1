/*
 * Wraps IngredientsDataManager for ingredient search, exposing its result and error streams and
 * tracking whether a search is running. getSearchResults sets searchInProgress, and the next
 * emission on either mapped stream clears it.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.home.dashboard.server.IngredientsDataManager
import com.caltabex.hint.home.dashboard.server.IngredientsSearchResponse

class IngredientSearchViewModel : ViewModel() {

    private val ingredientsDataManager: IngredientsDataManager = IngredientsDataManager()
    /**
     * The map lambda runs only while this LiveData has an active observer, so searchInProgress is
     * cleared only when the UI observes one of the two streams.
     */
    val getSearchResponseLiveData: LiveData<IngredientsSearchResponse> = Transformations.map(
        ingredientsDataManager.searchResponseLiveData
    ) {
        searchInProgress = false
        it
    }

    val getSearchResponseErrorLiveData: LiveData<String> = Transformations.map(
        ingredientsDataManager.searchResponseErrorLiveData
    ) {
        searchInProgress = false
        it
    }

    var searchInProgress: Boolean = false
    var currentPageNumber: Int = 1

    fun getSearchResults(token: String, searchPhrase: String) {
        searchInProgress = true
        // Sends the current page number, which stays 1 unless a caller assigns currentPageNumber.
        ingredientsDataManager.getSearchResults(token, searchPhrase, currentPageNumber)
    }

    fun clearSearchData() {
        ingredientsDataManager.clearSearchData()
    }
}
