package com.caltabex.hint.retrofit.log

import com.caltabex.hint.log.landing.workouts.server.model.Workout
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutDetails
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutLoggedResponse
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCart
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCatalog
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsSuggestions
import com.caltabex.hint.workoutssummary.server.model.EditWorkoutSummary
import com.caltabex.hint.workoutssummary.server.model.WorkoutsSummaryResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Workouts log service is used for calling workout logging related API requests
 */
interface WorkoutsLogService {
    /**
     * get workouts catalog from server
     */
    @GET("/api/workouts/v2")
    fun getWorkoutsCatalog(@Header("Authorization") token: String,
                           @Query("catalog") catalog: String): Call<WorkoutsCatalog>

    /**
     * get recent workout suggestions for user from server
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/workouts/recent")
    fun getRecentWorkouts(@Header("Authorization") token: String): Call<List<Workout>>

    /**
     * get favorite workout suggestions for user from server
     */
    @GET("/api/workouts/favorites")
    fun getFavoriteWorkouts(@Header("Authorization") token: String): Call<List<Workout>>

    /**
     * get workout suggestions for user from server
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/workouts")
    fun getWorkoutsSuggestions(@Header("Authorization") token: String): Call<WorkoutsSuggestions>

    /**
     * get detailed info for a particular workout from server
     */
    @GET("/api/workouts/{id}")
    fun getWorkoutsDetailedInfo(@Header("Authorization") token: String,
                                @Path("id") workoutId: String): Call<WorkoutDetails>

    /**
     * log workout to server
     */
    @POST("/api/logging/workouts/")
    fun logWorkouts(@Header("Authorization") token: String, @Body body: WorkoutsCart): Call<WorkoutLoggedResponse>

    /**
     * get workout summary for a particular date
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("/api/logging/workouts/{date}/summary")
    fun getWorkoutsSummary(@Header("Authorization") token: String,
                        @Path("date") date: Long): Call<WorkoutsSummaryResponse>

    /**
     * edit workout summary
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("/api/logging/workouts/delete")
    fun editWorkoutSummary(@Header("Authorization") token: String, @Body body: EditWorkoutSummary): Call<Void>

    /**
     * add favorite workout
     */
    @PUT("/api/workouts/{id}/favorites")
    fun addFavoriteWorkout(@Header("Authorization") token: String, @Path("id") workoutId: String): Call<Void>

    /**
     * delete favorite workout
     */
    @DELETE("/api/workouts/{id}/favorites")
    fun removeFavoriteWorkout(@Header("Authorization") token: String, @Path("id") workoutId: String): Call<Void>

}
