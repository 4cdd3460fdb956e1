/*
 * Holds the state of a food, water and fasting logging screen, and hands network work to a
 * FoodLogApiManager that it creates itself. Server results come back through the manager's
 * LiveData and are mapped into UI models such as FoodDetails and SuggestionsDataList. The meal-id
 * basket, the recipe basket and the glass and bottle fill maps live in private MutableLiveData and
 * are exposed read-only. Each change edits the current list or map and posts it back. saveBasket
 * turns the recipe basket into a FoodLogCartList and sends it, and each water toggle recomputes a
 * quantity label.
 */
package com.caltabex.hint.log.landing.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Utils
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.ui.details.model.FoodDetails
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.landing.ui.details.model.FoodLogCartItem
import com.caltabex.hint.log.landing.ui.details.model.FoodLogCartList
import com.caltabex.hint.log.server.FoodLogApiManager
import com.caltabex.hint.log.server.model.FastingLog
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.server.model.WaterLogData
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.log.suggestions.model.SuggestionsDataList

import java.util.Date

class FoodLoggingViewModel : ViewModel() {
    private val foodLogApiManager = FoodLogApiManager()

    /**
     * Sent as the page argument by getSuggestionsForCategory and getSearchResults. Nothing in this
     * class changes it, so callers must advance or reset it.
     */
    var currentPageNumber = 1
    /**
     * Set to true by getSearchResults. It is cleared only when the search-response or
     * suggestions-error mapping runs, and Transformations.map runs only while its result is
     * observed.
     */
    var searchInProgress = false
    var chosenMealType: MealType? = null
    var categoryTag: String? = null

    private val mutableMealsAddedLiveData = MutableLiveData<ArrayList<Long>>(arrayListOf())
    private val mutableRecipesAddedLiveData = MutableLiveData<ArrayList<RecipeSuggestionUiModel>>(arrayListOf())
    private val mutableWaterGlassAddedLiveData = MutableLiveData<HashMap<Int, Boolean>>(hashMapOf())
    private val mutableWaterBottleAddedLiveData = MutableLiveData<HashMap<Int, Boolean>>(hashMapOf())
    private val mutableWaterConsumedQuantityLiveData = MutableLiveData<String>()

    val getFavoritesErrorLiveData = Transformations.map(foodLogApiManager.getFavoritesErrorLiveData()) { it }
    /**
     * A null server response stays null, and anything else is wrapped by FoodDetails.build.
     */
    val foodLoggingResponseStatus: LiveData<FoodDetails?>  = Transformations.map(foodLogApiManager.getFoodLoggingResponseLiveData()) {
        it?.let {
            FoodDetails.build(it)
        }
    }

    val foodLoggingStatus: LiveData<Boolean>  = Transformations.map(foodLogApiManager.getFoodLoggingStatusLiveData()) {
        it
    }

    val fastingLoggingResponseStatus = Transformations.map(foodLogApiManager.getFastingLoggingStatusLiveData()) {
        it
    }

    val waterLoggingResponseStatus = Transformations.map(foodLogApiManager.getWaterLoggingStatusLiveData()) {
        it
    }

    /**
     * Null entries in items are dropped. If the whole response is null, build receives null for
     * both items and metadata.
     */
    val getSearchResponseLiveData = Transformations.map(foodLogApiManager.getSearchResponseLiveData()) {
        searchInProgress = false
        SuggestionsDataList.build(it?.items?.filterNotNull(), it?.metadata)
    }

    val getSuggestionsResponseLiveData = Transformations.map(foodLogApiManager.getSuggestionsResponseLiveData()) {
        SuggestionsDataList.build(it)
    }

    val getFavoritesResponseLiveData = Transformations.map(foodLogApiManager.getFavoritesResponseLiveData()) {
        SuggestionsDataList.buildUserFavorites(it)
    }

    val errorLiveData = Transformations.map(foodLogApiManager.getSuggestionsErrorLiveData()) {
        searchInProgress = false
        it
    }

    val waterGlassAddedLiveData: LiveData<HashMap<Int, Boolean>> = mutableWaterGlassAddedLiveData

    val waterBottleAddedLiveData: LiveData<HashMap<Int, Boolean>> = mutableWaterBottleAddedLiveData
    val mealsUpdatedInBasketLiveData: LiveData<ArrayList<Long>> = mutableMealsAddedLiveData
    val recipesUpdatedInBasketLiveData: LiveData<ArrayList<RecipeSuggestionUiModel>> = mutableRecipesAddedLiveData

    val waterConsumedLabelLiveData: LiveData<String> = mutableWaterConsumedQuantityLiveData


    fun getFavorites(token: String) {
        foodLogApiManager.getFavorites(token)
    }

    /**
     * Counts list entries, not servings. Meal 5 added with count 3 plus two recipes gives 3 + 2 =
     * 5, whatever the recipes' serving sizes.
     */
    val totalBasketCount: Int get() {
        val mealsAdded = mutableMealsAddedLiveData.value?.size ?:0
        val recipesAdded = mutableRecipesAddedLiveData.value?.size ?:0
        return (mealsAdded + recipesAdded)
    }

    fun getSuggestions(token: String, mealType: String) {
        foodLogApiManager.getSuggestions(token, mealType)
    }

    fun getSuggestionsForCategory(token: String, categoryTag: String) {
        foodLogApiManager.getSuggestionsForCategory(token, categoryTag, currentPageNumber)
    }

    fun getSearchResults(searchPhrase: String, token: String) {
        searchInProgress = true
        foodLogApiManager.getSearchResults(token, searchPhrase, currentPageNumber)
    }

    /**
     * Replaces every copy of mealId with exactly count copies, so a count of 0 or less removes the
     * meal. For example, [5, 5, 7] with addMealToBasket(5, 1) becomes [7, 5]. The list in value is
     * edited in place before the post.
     */
    fun addMealToBasket(mealId: Long, count: Int) {
        val updatedList = (mutableMealsAddedLiveData.value ?: arrayListOf())
        updatedList.removeAll { it == mealId }
        repeat(count) {
            updatedList.add(mealId)
        }
        mutableMealsAddedLiveData.postValue(updatedList)
    }

    /**
     * Runs only when both the model and its cartItem are non-null. An entry with the same recipeId
     * is replaced, and a servingSize of 0 or less only removes it.
     */
    fun addRecipeToBasket(foodDetailsCartModel: FoodDetailsCartModel?) {
        foodDetailsCartModel?.cartItem?.run {
            val updatedList = (mutableRecipesAddedLiveData.value ?: arrayListOf())
            updatedList.removeAll { it.recipeId == recipeId }
            if (servingSize > 0f) {
                updatedList.add(this)
            }
            mutableRecipesAddedLiveData.postValue(updatedList)
        }
    }

    /**
     * Works on a new RecipeSuggestionUiModel built from the argument, and stores the scaled
     * calories on that object.
     */
    fun addRecipeToBasket(recipe: RecipeSuggestionUiModel?) {
        val recipeAdded = recipe ?: return
        val item = RecipeSuggestionUiModel(recipeAdded)
        val updatedList = (mutableRecipesAddedLiveData.value ?: arrayListOf())
        updatedList.removeAll { it.recipeId == item.recipeId }
        if (item.servingSize > 0) {
            // Scales calories to the chosen serving size. Calories "200", originalServingSize 2
            // and servingSize 3 give 3 × (200 / 2) = 300.0, stored as "300.0". An
            // originalServingSize of 0 makes the float division yield Infinity or NaN.
            item.calories = (item.servingSize * (Utils.toLocaleFloat(item.calories) / item.originalServingSize.toFloat())).toString()
            updatedList.add(item)
        }
        mutableRecipesAddedLiveData.postValue(updatedList)
    }

    /**
     * Removes every entry whose recipeId matches the argument. A null argument leaves the basket
     * untouched.
     */
    fun removeRecipeFromBasket(recipe: RecipeSuggestionUiModel?) {
        val recipeRemoved = recipe ?: return
        val item = RecipeSuggestionUiModel(recipeRemoved)
        val updatedList = (mutableRecipesAddedLiveData.value ?: arrayListOf())
        updatedList.removeAll { it.recipeId == item.recipeId }
        mutableRecipesAddedLiveData.postValue(updatedList)
    }

    /**
     * Matches with equals on the whole model, unlike the recipeId matching elsewhere, and
     * truncates the serving size: 1.5 returns 1. It returns 0 when the recipe is absent.
     */
    fun getRecipeCount(recipe: RecipeSuggestionUiModel): Int {
        val updatedList = mutableRecipesAddedLiveData.value ?: return 0
        return (updatedList.firstOrNull{
            it == recipe
        }?.servingSize?.toInt()) ?: 0
    }

    /**
     * Returns early only when the recipe list exists and is empty. A null list skips the event but
     * still sends an empty log. Meals in the meal-id basket are never sent.
     */
    fun saveBasket(token: String, mealType: String, chosenDateInMs: Long?) {
        // The analytics date is always the current time, even when chosenDateInMs picks another
        // day for the log itself.
        val trackMyDate = Utils.getDateInServerFormat(System.currentTimeMillis())
        val mealsList = arrayListOf<FoodLogCartItem>()
        if (mutableRecipesAddedLiveData.value?.isEmpty() == true) {
            return
        } else {
            // Collected with a leading comma, so ids 4 and 9 give ",4,9", which substring(1) turns
            // into "4,9".
            var addedIds = String()
            mutableRecipesAddedLiveData.value?.forEach {
                mealsList.add(FoodLogCartItem(it.recipeId, it.servingUnit, it.servingSize.toString()))
                addedIds += ",${it.recipeId}"
            }

            val eventData = mapOf(
                "recipe_ids" to addedIds.substring(1),
                "date" to trackMyDate
            )
            CommonEventsTracker.logCustomEvent(Hint.applicationContext, "food_log_completed", eventData)
        }
        LoggingTracker.trackLogSubmitLogClicked(Hint.applicationContext, mealType)

        // A null chosenDateInMs falls back to the current time.
        val foodLogCartList = FoodLogCartList(
            Utils.getLongDateInServerFormat(if (chosenDateInMs == null) Date().time else chosenDateInMs),
            mealType,
            mealsList
        )
        foodLogApiManager.logFood(token, foodLogCartList)
    }

    fun clearSearchData() {
        foodLogApiManager.clearSearchData()
    }

    /**
     * Each call flips one slot. Calling it twice for glass 2 goes false → true → false. Positions
     * never set count as empty.
     */
    fun setWaterContainerFull(containerPosition: Int, containerType: Int) {
        // Container type 0 is a glass, anything else a bottle
        if (containerType == 0) {
            // Once value is set, the same map object is edited in place. updateWaterConsumedLabel
            // therefore sees the toggle before postValue delivers it.
            val map = mutableWaterGlassAddedLiveData.value ?: hashMapOf()
            val isContainerFull = map[containerPosition] ?: false
            map[containerPosition] = !isContainerFull
            mutableWaterGlassAddedLiveData.postValue(map)
        }
        else {
            val map = mutableWaterBottleAddedLiveData.value ?: hashMapOf()
            val isContainerFull = map[containerPosition] ?: false
            map[containerPosition] = !isContainerFull
            mutableWaterBottleAddedLiveData.postValue(map)
        }

        updateWaterConsumedLabel()
    }

    /**
     * Each full glass adds 0.25 and each full bottle adds 1.0. Three glasses and one bottle give
     * 1.75, posted as "1.75".
     */
    private fun updateWaterConsumedLabel() {
        var qty = 0f
        mutableWaterGlassAddedLiveData.value?.forEach {
            if (it.value) {
                qty = qty + 0.25f
            }
        }
        mutableWaterBottleAddedLiveData.value?.forEach {
            if (it.value) {
                qty = qty + 1.0f
            }
        }

        mutableWaterConsumedQuantityLiveData.postValue(qty.toString())
    }

    /**
     * Any containerType other than 0 checks bottles. A missing map, or a map with no true entries,
     * counts as empty.
     */
    fun areAllContainersEmpty(containerType: Int): Boolean {
        if (containerType == 0) {
            mutableWaterGlassAddedLiveData.value?.forEach {
                if (it.value) {
                    return false
                }
            }
        }
        else {
            mutableWaterBottleAddedLiveData.value?.forEach {
                if (it.value) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Only the two maps are reset. The consumed label keeps its last posted value until the next
     * setWaterContainerFull call.
     */
    fun clearWaterContainers() {
        mutableWaterGlassAddedLiveData.postValue(hashMapOf())
        mutableWaterBottleAddedLiveData.postValue(hashMapOf())
    }

    /**
     * The tracker event fires even when userToken is null, but the fasting request is sent only
     * with a non-null token.
     */
    fun logFasting(fastingData: FastingLog, userToken: String?) {
        LoggingTracker.trackLogSubmitLogClicked(Hint.applicationContext, MealType.MEAL_TYPE_FASTING.type)
        userToken?.apply {
            foodLogApiManager.logFasting(this, fastingData)
        }
    }

    /**
     * Same pattern as logFasting: the event is always tracked, and the water request needs a
     * non-null token.
     */
    fun logWater(waterLogData: WaterLogData, userToken: String?) {
        LoggingTracker.trackLogSubmitLogClicked(Hint.applicationContext, MealType.MEAL_TYPE_WATER.type)
        userToken?.apply {
            foodLogApiManager.logWater(this, waterLogData)
        }
    }

    /**
     * Both baskets get new empty lists, so totalBasketCount reads 0 once the posts are delivered.
     */
    fun clearBasket() {
        mutableMealsAddedLiveData.postValue(arrayListOf())
        mutableRecipesAddedLiveData.postValue(arrayListOf())
    }

    /**
     * Matches by recipeId alone, so a basket entry with different servings or calories still
     * counts as present.
     */
    fun isItemInCart(recipeSuggestionUiModel: RecipeSuggestionUiModel): Boolean {
        val updatedList = mutableRecipesAddedLiveData.value
        return updatedList?.find {
                    recipeSuggestionUiModel.recipeId == it.recipeId
                } != null
    }
}
