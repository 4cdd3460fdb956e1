/*
 * Turns food-detail, favorite-status and error results from a FoodDetailsApiManager into LiveData
 * for the screen, and forwards the screen's fetch and favorite requests to that manager. Callers
 * observe the exposed LiveData and then call getFoodDetails or the favorite methods, whose results
 * come back through those streams. The cart model is the one value this class holds itself, and it
 * is set only through setFoodDetailsCartModel.
 */
package com.caltabex.hint.log.landing.ui.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.log.landing.ui.details.model.FoodDetails
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.FoodDetailsApiManager
import com.caltabex.hint.log.server.model.UserFavoriteData

class FoodDetailsViewModel : ViewModel() {

    private val manager = FoodDetailsApiManager()

    /**
     * Transformations.map runs lazily, so each mapped stream reads the manager's source only while
     * it has an active observer.
     */
    val errorLiveData: LiveData<String?> = Transformations.map(manager.getErrorLiveData()) { it }

    private val mutableFoodDetailsCartModelLiveData = MutableLiveData<FoodDetailsCartModel>()
    val foodDetailsCartModelLiveData: LiveData<FoodDetailsCartModel?>
        get() = mutableFoodDetailsCartModelLiveData

    /**
     * Each raw response the manager publishes is rebuilt into a FoodDetails before observers see
     * it.
     */
    val foodDetails: LiveData<FoodDetails?> = Transformations.map(manager.getFoodDetailsResponseLiveData()) { foodDetailedInfo ->
        FoodDetails.buildFoodInfoModel(foodDetailedInfo)
    }

    val userFavoritesStatusLiveData: LiveData<Boolean?> = Transformations.map(manager.getUserFavoritesStatusLiveData()) { it }

    fun setFoodDetailsCartModel(foodDetailsCartModel: FoodDetailsCartModel) {
        // postValue may be called from any thread; if several posts land before the main thread
        // runs, observers see only the last.
        mutableFoodDetailsCartModelLiveData.postValue(foodDetailsCartModel)
    }

    fun getFoodDetails(token: String, foodId: Long) {
        manager.getFoodDetails(token, foodId)
    }

    fun addUserFavorite(token: String, id: String?, servingSize: Float?, servingUnit: String?) {
        val userFavoriteData = getUserFavoriteData(id, servingSize, servingUnit)
        manager.addUserFavorite(token, userFavoriteData)
    }

    fun removeUserFavorite(token: String, id: String?) {
        // A null id skips the request entirely; an id that is not numeric makes toLong throw.
        id?.run {
            val fdcId = this.toLong()
            manager.removeUserFavorite(token, fdcId)
        }
    }

    private fun getUserFavoriteData(id: String?, servingSize: Float?, servingUnit: String?): UserFavoriteData {
        // Missing inputs are replaced field by field, so a null id becomes recipeID 0 and a null
        // size becomes 0f.
        return UserFavoriteData(servingSize = servingSize ?: 0f, recipeID = id?.toLong() ?: 0, servingUnit = servingUnit ?: "")
    }
}
