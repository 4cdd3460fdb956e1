/*
 * Declares the Retrofit endpoints for plans: browsing marketplace plan categories, activating or
 * deactivating the user's plan, reading a day's plan status and content, moving a plan's start
 * date, and fetching a plan's summary, tips, FAQ, suggestions and preview. Each method returns an
 * unexecuted Call, so the caller chooses between execute and enqueue and handles failures itself.
 * Every request takes the Authorization header as a raw string from the caller. Every path starts
 * with a slash, so Retrofit resolves it from the host root of the base URL set in
 * PlansServiceProvider.
 */
package com.caltabex.hint.retrofit.plans

import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.DosAndDontsData
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.FAQData
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.PlanDayResponse
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.UserPlanStatus
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.ActivatePlan
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlanDetails
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlansMarketPlaceCategory

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface PlansService {

    /**
     * All three filters go out as query parameters; the calorie goal is typed as a String, so any
     * number formatting is up to the caller.
     */
    @GET("/api/plansStore/")
    fun getPlansFromMarketPlace(
        @Header("Authorization") authToken: String,
        @Query("gender") gender: String,
        @Query("diet") dietPreference: String,
        @Query("calories") dailyCaloriesGoal: String): Call<List<PlansMarketPlaceCategory>>

    /**
     * Returns Call<Void>, like deactivate and the start-date update, so the response body is
     * ignored and only the HTTP status tells success.
     */
    @POST("/api/userplan/activate")
    fun activatePlan(@Header("Authorization") authToken: String, @Body activatePlan: ActivatePlan): Call<Void>

    @DELETE("/api/userplan/deactivate")
    fun deactivateActivePlan(@Header("Authorization") authToken: String): Call<Void>

    @GET("/api/userplan/status/{date}")
    fun getUserPlanStatusForDay(@Header("Authorization") authToken: String, @Path("date") date: String): Call<UserPlanStatus>

    @PUT("/api/userplan/{planId}/start/{date}")
    fun updateUserPlanStartDate(@Header("Authorization") authToken: String,
                                @Path("planId") planId: String, @Path("date") date: String): Call<Void>

    @GET("/api/plans/{planId}/summary")
    fun getPlanSummary(@Header("Authorization") authToken: String, @Path("planId") planId: String): Call<PlanDetails>

    @GET("/api/plans/{planId}/tips")
    fun getPlanTips(@Header("Authorization") authToken: String, @Path("planId") planId: String): Call<List<String>>

    @GET("/api/plans/{planId}/faq")
    fun getPlanFAQ(@Header("Authorization") authToken: String, @Path("planId") planId: String): Call<FAQData>

    @GET("/api/plans/{planId}/suggestions")
    fun getPlanDosDonts(@Header("Authorization") authToken: String, @Path("planId") planId: String): Call<DosAndDontsData>

    @GET("/api/plans/{planId}/preview")
    fun getPlanPreview(@Header("Authorization") authToken: String, @Path("planId") planId: String): Call<PlanDayResponse>

    /**
     * Returns the same PlanDayResponse type as getPlanPreview, but it is keyed by a date in the
     * user's plan rather than by a plan id.
     */
    @GET("/api/userplan/{date}")
    fun getPlanForDay(@Header("Authorization") authToken: String, @Path("date") date: String): Call<PlanDayResponse>

}
