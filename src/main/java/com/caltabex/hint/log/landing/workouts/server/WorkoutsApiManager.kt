/*
 * Sends workout requests through a new WorkoutsServiceProvider built for each call. Each request
 * passes the token as a "Bearer" value and is handled asynchronously through Retrofit's enqueue.
 * Results and errors reach callers only through LiveData: each private mutable holder is exposed
 * read-only by its getter, and callers observe those holders before firing a request method. Every
 * callback treats an unsuccessful HTTP status as a failure and routes it into its own onFailure,
 * which logs the error and posts to an error holder. Every call except the two favorite calls also
 * treats a null body as a failure.
 */
package com.caltabex.hint.log.landing.workouts.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.log.landing.workouts.server.model.Workout
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutDetails
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutLoggedResponse
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCart
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCatalog
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsSuggestions
import com.caltabex.hint.log.landing.workouts.ui.WorkoutCatalogType
import com.caltabex.hint.retrofit.log.WorkoutsServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WorkoutsApiManager {
    /**
     * Log tag for every failure logged in the callbacks below.
     */
    private val tag: String = "WorkoutsApiManager"

    /**
     * Filled only by getWorkoutDetails. That method's failures go to the shared _errorLiveData,
     * not to a holder of their own.
     */
    private val _workoutDetailsResponseLiveData = MutableLiveData<WorkoutDetails>()
    fun getWorkoutDetailsResponseLiveData(): LiveData<WorkoutDetails> = _workoutDetailsResponseLiveData

    private val _recentWorkoutsResponseLiveData = MutableLiveData<List<Workout>>()
    fun getRecentWorkoutsResponseLiveData(): LiveData<List<Workout>> = _recentWorkoutsResponseLiveData

    /**
     * Receives errors from getRecentWorkouts only, so a recent-list failure does not surface in
     * the general error holder.
     */
    private val _recentWorkoutsErrorLiveData = MutableLiveData<String>()
    fun getRecentWorkoutsErrorLiveData(): LiveData<String> = _recentWorkoutsErrorLiveData

    private val _favoriteWorkoutsResponseLiveData = MutableLiveData<List<Workout>>()
    fun getFavoriteWorkoutsResponseLiveData(): LiveData<List<Workout>> =
        _favoriteWorkoutsResponseLiveData

    private val _favoriteWorkoutsErrorLiveData = MutableLiveData<String>()
    fun getFavoriteWorkoutsErrorLiveData(): LiveData<String> = _favoriteWorkoutsErrorLiveData

    /**
     * Keyed by catalog type, so catalogs fetched for different types accumulate side by side in
     * one map instead of overwriting each other.
     */
    private val _workoutsCatalogMapLiveData =
        MutableLiveData<Map<WorkoutCatalogType, WorkoutsCatalog>>()
    fun getWorkoutsCatalogMapLiveData(): LiveData<Map<WorkoutCatalogType, WorkoutsCatalog>> =
        _workoutsCatalogMapLiveData

    private val _workoutsCatalogErrorLiveData = MutableLiveData<String>()
    fun getWorkoutsCatalogErrorLiveData(): LiveData<String> = _workoutsCatalogErrorLiveData

    private val _workoutSuggestionsResponseLiveData = MutableLiveData<WorkoutsSuggestions>()
    fun getWorkoutSuggestionsResponseLiveData(): LiveData<WorkoutsSuggestions> =
        _workoutSuggestionsResponseLiveData

    /**
     * Shared by getWorkoutDetails and getWorkoutSuggestions, so an observer cannot tell from the
     * message which of the two requests failed.
     */
    private val _errorLiveData = MutableLiveData<String>()
    fun getErrorLiveData(): LiveData<String> = _errorLiveData

    /**
     * Receives the body on success and null on any failure. Observers must therefore handle null
     * as well as a logged response.
     */
    private val _workoutLoggingResponseLiveData = MutableLiveData<WorkoutLoggedResponse>()
    fun getWorkoutLoggingResponseLiveData(): LiveData<WorkoutLoggedResponse> =
        _workoutLoggingResponseLiveData

    private val _workoutLoggingErrorLiveData = MutableLiveData<String>()
    fun getWorkoutLoggingErrorLiveData(): LiveData<String> = _workoutLoggingErrorLiveData

    /**
     * Gets true after a successful add or remove and false after any failure of either one. The
     * value does not say which operation produced it.
     */
    private val _workoutFavoriteResponseLiveData = MutableLiveData<Boolean>()
    fun getWorkoutFavoriteResponseLiveData(): LiveData<Boolean> =
        _workoutFavoriteResponseLiveData

    /**
     * Fetches one workout by id. The result goes to _workoutDetailsResponseLiveData, and a fixed
     * retry message goes to _errorLiveData on failure.
     */
    fun getWorkoutDetails(token: String, id: String) {
        WorkoutsServiceProvider().workoutsLogService.getWorkoutsDetailedInfo(
            "Bearer $token",
            id
        )
            .enqueue(object : Callback<WorkoutDetails> {
                override fun onFailure(call: Call<WorkoutDetails>, t: Throwable) {
                    // localizedMessage can be null, so an empty string is logged in its place.
                    Log.e(tag, t.localizedMessage ?: "")
                    // postValue can be called from any thread. If several posts land before the
                    // main thread runs, observers see only the last one.
                    _errorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(
                    call: Call<WorkoutDetails>,
                    response: Response<WorkoutDetails>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        _workoutDetailsResponseLiveData.postValue(response.body())
                    } else {
                        // Sending a bad status or an empty body through onFailure keeps a single
                        // error path. The RuntimeException text is what appears in the log.
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    /**
     * Fetches workout suggestions. On failure it reports to the same general error holder as
     * getWorkoutDetails.
     */
    fun getWorkoutSuggestions(token: String) {
        WorkoutsServiceProvider().workoutsLogService.getWorkoutsSuggestions("Bearer $token")
            .enqueue(object : Callback<WorkoutsSuggestions> {
                override fun onFailure(call: Call<WorkoutsSuggestions>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    _errorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(
                    call: Call<WorkoutsSuggestions>,
                    response: Response<WorkoutsSuggestions>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        _workoutSuggestionsResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    /**
     * Fetches the recent-workouts list. An empty list is still a successful body and is posted as
     * is; only a null body counts as a failure.
     */
    fun getRecentWorkouts(token: String) {
        WorkoutsServiceProvider().workoutsLogService.getRecentWorkouts("Bearer $token")
            .enqueue(object : Callback<List<Workout>> {
                override fun onFailure(call: Call<List<Workout>>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    _recentWorkoutsErrorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(
                    call: Call<List<Workout>>,
                    response: Response<List<Workout>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        _recentWorkoutsResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    /**
     * Works the same way as getRecentWorkouts, but for favorites, with its own result and error
     * holders.
     */
    fun getFavoriteWorkouts(token: String) {
        WorkoutsServiceProvider().workoutsLogService.getFavoriteWorkouts("Bearer $token")
            .enqueue(object : Callback<List<Workout>> {
                override fun onFailure(call: Call<List<Workout>>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    _favoriteWorkoutsErrorLiveData.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(
                    call: Call<List<Workout>>,
                    response: Response<List<Workout>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        _favoriteWorkoutsResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }
            })
    }

    /**
     * Fetches one catalog type and merges it into the shared catalog map instead of posting the
     * catalog on its own.
     */
    fun getWorkoutsCatalog(token: String, catalogType: WorkoutCatalogType) {
        // The enum constant's name is lowercased for the request. For example, a constant named
        // ABC is sent as "abc".
        WorkoutsServiceProvider().workoutsLogService.getWorkoutsCatalog(
            "Bearer $token",
            catalogType.name.lowercase()
        ).enqueue(object : Callback<WorkoutsCatalog> {
            override fun onFailure(call: Call<WorkoutsCatalog>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                _workoutsCatalogErrorLiveData.postValue("Fetch Failed, please try again!")
            }

            override fun onResponse(
                call: Call<WorkoutsCatalog>,
                response: Response<WorkoutsCatalog>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // The map is copied rather than changed in place, so observers get a
                    // new instance. Entries for other catalog types are kept, and a new response
                    // for the same type replaces the old one. Set, not posted (the callback runs on
                    // the main thread), so a response handled before a post lands still reads it.
                    val updatedMap = _workoutsCatalogMapLiveData.value?.toMutableMap()
                        ?: mutableMapOf()
                    // The !! relies on the condition above, which already checked body() for null.
                    updatedMap[catalogType] = response.body()!!
                    _workoutsCatalogMapLiveData.value = updatedMap
                } else {
                    // The explicit this points to this callback's own onFailure, which posts to
                    // the catalog error holder.
                    this.onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })
    }

    /**
     * Sends the workouts cart to be logged. Success posts the server's response, and failure posts
     * both an error and a null response.
     */
    fun logWorkouts(token: String, workoutsCart: WorkoutsCart) {
        WorkoutsServiceProvider().workoutsLogService
            .logWorkouts(
                "Bearer $token",
                workoutsCart
            )
            .enqueue(object : Callback<WorkoutLoggedResponse> {
                override fun onFailure(call: Call<WorkoutLoggedResponse>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    // Unlike the fetch methods, this posts the exception's own message. That
                    // message may be null for a network error, and for a bad response it is the
                    // RuntimeException text.
                    _workoutLoggingErrorLiveData.postValue(t.localizedMessage)
                    // Posting null replaces any earlier successful response, so an observer does
                    // not mistake an old success for the result of this call.
                    _workoutLoggingResponseLiveData.postValue(null)
                }

                override fun onResponse(
                    call: Call<WorkoutLoggedResponse>,
                    response: Response<WorkoutLoggedResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        _workoutLoggingResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, java.lang.RuntimeException("Invalid Response in onResponse!"))
                    }
                }

            })

    }

    /**
     * Marks a workout as a favorite. The Void callback carries no body to check, so the outcome is
     * only true or false on the shared favorite holder.
     */
    fun addUserFavorite(token: String, workoutId: String) {
        WorkoutsServiceProvider().workoutsLogService
            .addFavoriteWorkout("Bearer $token", workoutId)
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    _workoutFavoriteResponseLiveData.postValue(false)
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: Response<Void>
                ) {
                    // A Void response has no body, so only the HTTP status decides success here.
                    if (response.isSuccessful) {
                        _workoutFavoriteResponseLiveData.postValue(true)
                    } else {
                        onFailure(
                            call,
                            java.lang.RuntimeException("Invalid Response in onResponse!")
                        )
                    }
                }
            })
    }

    /**
     * The reverse of addUserFavorite. It posts to the same holder with the same true and false
     * meanings, so callers must track which of the two requests they sent.
     */
    fun removeUserFavorite(token: String, workoutId: String) {
        WorkoutsServiceProvider().workoutsLogService
            .removeFavoriteWorkout("Bearer $token", workoutId)
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    _workoutFavoriteResponseLiveData.postValue(false)
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: Response<Void>
                ) {
                    if (response.isSuccessful) {
                        _workoutFavoriteResponseLiveData.postValue(true)
                    } else {
                        onFailure(
                            call,
                            java.lang.RuntimeException("Invalid Response in onResponse!")
                        )
                    }
                }
            })
    }

}
