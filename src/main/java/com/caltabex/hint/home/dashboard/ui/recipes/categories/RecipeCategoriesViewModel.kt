/*
 * Wraps RecipesCategoriesDataManager as observable LiveData for the fragment. Each list result is
 * turned into list items by RecipeCategoriesDataList, errors pass through unchanged, and
 * fetRecipeCategories starts a fetch with the caller's token.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.home.dashboard.server.RecipesCategoriesDataManager

class RecipeCategoriesViewModel : ViewModel() {

    private val manager = RecipesCategoriesDataManager()

    val recipeCategoriesLiveData : LiveData<ArrayList<IRecipeCategoriesListItem>> =
        Transformations.map(manager.recipesCategoriesLiveData) {
            RecipeCategoriesDataList.buildDataList(it).items
    }

    val recipeCategoriesErrorLiveData : LiveData<String> =
        Transformations.map(manager.recipesCategoriesErrorLiveData) { it }

    fun fetRecipeCategories(token: String) {
        manager.fetchRecipesCategories(token)
    }

}
