/*
 * Starts the recipe-creation requests and exposes their results to the UI. Each public method
 * passes the token and data to a RecipesDataManager owned by this ViewModel. The manager's streams
 * for required form data, the created recipe, the updated recipe and each error message are
 * re-exposed here one to one. Observers read a result and its error from the matching pair of
 * streams.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.home.dashboard.server.RecipesDataManager
import com.caltabex.hint.home.dashboard.server.model.CreateRecipeRequiredDataResponse

class CreateRecipeViewModel : ViewModel() {
    /**
     * Because the manager belongs to this ViewModel, its streams live as long as this instance
     * does.
     */
    private val manager = RecipesDataManager()

    val createRecipeRequiredDataLiveData: LiveData<CreateRecipeRequiredDataResponse?> =
        Transformations.map(manager.createRecipeRequiredDataLiveResponse) {
            // The identity map passes values through unchanged and exposes the manager's data as
            // read-only LiveData.
            return@map it
        }

    val createRecipeRequiredDataErrorLiveData: LiveData<String?> =
        Transformations.map(manager.createRecipeRequiredDataErrorLiveResponse) { return@map it }

    val createRecipeLiveData: LiveData<CreateRecipeDataModel> =
        Transformations.map(manager.createRecipeLiveResponse) { return@map it }

    val createRecipeErrorLiveData: LiveData<String?> =
        Transformations.map(manager.createRecipeErrorLiveResponse) { return@map it }

    val updateRecipeLiveData: LiveData<CreateRecipeDataModel> =
        Transformations.map(manager.updateRecipeLiveResponse) { return@map it }

    val updateRecipeErrorLiveData: LiveData<String?> =
        Transformations.map(manager.updateRecipeErrorLiveResponse) { return@map it }

    fun fetchCreateRecipeRequiredData(token: String) {
        manager.fetchCreateRecipeRequiredData(token)
    }

    fun createRecipe(token: String, recipe: CreateRecipeDataModel) {
        manager.createRecipe(token, recipe)
    }

    fun updateRecipe(token: String, recipe: CreateRecipeDataModel) {
        manager.updateRecipe(token, recipe)
    }
}
