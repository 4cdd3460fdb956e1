/*
 * Exposes workout data from WorkoutsApiManager as LiveData shaped for the UI, and keeps an
 * in-memory cart of workouts waiting to be logged. The fetch and update methods only start
 * requests. Results arrive on the manager's LiveData and are reshaped by the mapped fields
 * whenever the manager emits and an observer is attached. The cart lives only in this ViewModel.
 * Each cart change edits the current list and assigns it back to the MutableLiveData so observers
 * are notified, and because this uses LiveData.setValue, cart methods must be called on the main
 * thread.
 */
package com.caltabex.hint.log.landing.workouts.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.log.landing.workouts.server.WorkoutsApiManager
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutLoggedResponse
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCart
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCartItem
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCatalogData
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutsAdapter.IWorkoutItem
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsUiModel
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

class WorkoutsLoggingViewModel : ViewModel() {

    /**
     * Each ViewModel owns its own manager, and every mapped field below reads from this one
     * instance.
     */
    private val workoutsApiManager = WorkoutsApiManager()

    /**
     * The list is rebuilt on each emission. A null response gives an empty list and null entries
     * are dropped, so a response of [a, null, b] becomes two items.
     */
    val recentWorkoutsResponseLiveData = Transformations.map(workoutsApiManager.getRecentWorkoutsResponseLiveData()) {
        val recentWorkoutsList = arrayListOf<IWorkoutItem>()
        it?.forEach { recentWorkoutModel ->
            if (recentWorkoutModel != null) {
                recentWorkoutsList.add(WorkoutsListItem.build(recentWorkoutModel))
            }
        }
        return@map recentWorkoutsList
    }
    /**
     * Identity map, used only to expose the manager's source as a read-only LiveData.
     */
    val recentWorkoutsErrorLiveData: LiveData<String?> =
        Transformations.map(workoutsApiManager.getRecentWorkoutsErrorLiveData()) { it }

    val favoriteWorkoutsResponseLiveData = Transformations.map(workoutsApiManager.getFavoriteWorkoutsResponseLiveData()) {
        val favoriteWorkoutsList = arrayListOf<IWorkoutItem>()
        it?.forEach { favoriteWorkoutModel ->
            if (favoriteWorkoutModel != null) {
                // Favorites missing a name, id, image or type are skipped
                SafeLet.safeLet(
                    favoriteWorkoutModel.name,
                    favoriteWorkoutModel.id,
                    favoriteWorkoutModel.imageURL,
                    favoriteWorkoutModel.type
                ) { name, id, imageURL, type ->
                    favoriteWorkoutsList.add(
                        WorkoutsListItem(
                            workoutName = name,
                            workoutId = id,
                            imageUrl = imageURL,
                            description = "",
                            type = type,
                            logId = favoriteWorkoutModel.logId,
                            videoURL = favoriteWorkoutModel.videoURL
                        )
                    )
                }
            }
        }
        return@map favoriteWorkoutsList
    }
    val favoriteWorkoutsErrorLiveData: LiveData<String?> =
        Transformations.map(workoutsApiManager.getFavoriteWorkoutsErrorLiveData()) { it }

    /**
     * Each catalog in the source map is converted with buildFromCatalog under the same type key. A
     * null source map yields an empty map, never null, even though the declared type allows null.
     */
    val workoutsCatalogMapLiveData: LiveData<MutableMap<WorkoutCatalogType, WorkoutsCatalogData?>?> =
        Transformations.map(workoutsApiManager.getWorkoutsCatalogMapLiveData()) {
            val workoutsCatalogMap = mutableMapOf<WorkoutCatalogType, WorkoutsCatalogData?>()
            it?.forEach { catalogItem ->
                val catalogType = catalogItem.key
                val catalog = catalogItem.value
                val workoutCatalogData = WorkoutsCatalogData.buildFromCatalog(catalog)
                workoutsCatalogMap[catalogType] = workoutCatalogData
            }
            return@map workoutsCatalogMap
        }
    val workoutsCatalogErrorLiveData: LiveData<String?> =
        Transformations.map(workoutsApiManager.getWorkoutsCatalogErrorLiveData()) { it }

    val workoutFavoriteResponseLiveDate: LiveData<Boolean?> =
        Transformations.map(workoutsApiManager.getWorkoutFavoriteResponseLiveData()) { it }

    val workoutDetailsResponseLiveData: LiveData<WorkoutDetailsUiModel?> =
        Transformations.map(workoutsApiManager.getWorkoutDetailsResponseLiveData()) {
            // Null emissions are also passed to build, so the null case is whatever
            // WorkoutDetailsUiModel.build returns for it.
            return@map WorkoutDetailsUiModel.build(it)
        }

    val errorLiveData = Transformations.map(workoutsApiManager.getErrorLiveData()) { it }

    /**
     * Starts with no value, and every reader below treats that the same as an empty cart.
     */
    private val workoutsCartLiveData = MutableLiveData<ArrayList<WorkoutsCartItem>>()
    val workoutsUpdatedInCartLiveData: LiveData<ArrayList<WorkoutsCartItem>>
        get() = workoutsCartLiveData

    val workoutLoggingResponseLiveDate: LiveData<WorkoutLoggedResponse?> =
        Transformations.map(workoutsApiManager.getWorkoutLoggingResponseLiveData()) { it }

    val workoutLoggingErrorLiveData = Transformations.map(workoutsApiManager.getWorkoutLoggingErrorLiveData()) { it }

    /**
     * Results for this request come through recentWorkoutsResponseLiveData or
     * recentWorkoutsErrorLiveData, not through a return value.
     */
    fun fetchRecentWorkouts(userToken: String) {
        workoutsApiManager.getRecentWorkouts(token = userToken)
    }

    fun fetchFavoriteWorkouts(userToken: String) {
        workoutsApiManager.getFavoriteWorkouts(token = userToken)
    }

    fun fetchWorkoutsCatalog(userToken: String, catalogType: WorkoutCatalogType) {
        workoutsApiManager.getWorkoutsCatalog(token = userToken, catalogType = catalogType)
    }

    fun addUserFavorite(token: String, workoutId: String) {
        workoutsApiManager.addUserFavorite(token = token, workoutId = workoutId)
    }

    fun removeUserFavorite(token: String, workoutId: String) {
        workoutsApiManager.removeUserFavorite(token = token, workoutId = workoutId)
    }

    fun updateFavoriteWorkout(token: String, workoutId: String?, isFavorite: Boolean) {
        // A null workoutId sends nothing. Otherwise true adds and false removes, and the outcome
        // arrives on workoutFavoriteResponseLiveDate.
        workoutId?.let { if (isFavorite) addUserFavorite(token, it) else removeUserFavorite(token, it) }
    }

    fun fetchWorkoutDetails(userToken: String, workoutId: String) {
        workoutsApiManager.getWorkoutDetails(token = userToken, id = workoutId)
    }

    fun logWorkouts(userToken: String, workoutsCart: WorkoutsCart) {
        workoutsApiManager.logWorkouts(token = userToken, workoutsCart = workoutsCart)
    }

    fun getTotalWorkoutsInCart(): Int {
        // Returns 0 while the cart has never been set.
        return workoutsCartLiveData.value?.size ?: 0
    }

    fun addWorkoutToCart(workout: WorkoutsCartItem) {
        // The existing list is edited in place, then the same instance is reassigned, because
        // setting the value is what notifies observers.
        val updatedCartList = workoutsCartLiveData.value ?: arrayListOf()
        updatedCartList.add(workout)
        workoutsCartLiveData.value = updatedCartList
    }

    fun updateWorkoutInCart(workout: WorkoutsCartItem, position: Int) {
        val updatedCartList = workoutsCartLiveData.value ?: arrayListOf()
        // Position must be in 0 until the cart size. On a cart that is empty or never set, any
        // position throws IndexOutOfBoundsException.
        updatedCartList[position] = workout
        workoutsCartLiveData.value = updatedCartList
    }

    fun removeWorkoutFromCart(workout: WorkoutsCartItem) {
        val updatedCartList = workoutsCartLiveData.value ?: arrayListOf()
        // Removal uses equals and drops only the first match. If nothing matches, the list is
        // unchanged but observers still receive an update.
        updatedCartList.remove(workout)
        workoutsCartLiveData.value = updatedCartList
    }

    fun clearWorkoutsCart() {
        // A new list is assigned, so any reference a caller holds to the old list is left
        // unchanged.
        workoutsCartLiveData.value = arrayListOf()
    }

    fun isWorkoutInCart(workout: WorkoutsCartItem): Boolean {
        // Matches by id, while removeWorkoutFromCart matches by equals. An item with the same id
        // but other differing fields counts as in the cart, yet removeWorkoutFromCart would not
        // remove it.
        return workoutsCartLiveData.value?.find { it.id == workout.id } != null
    }
}
