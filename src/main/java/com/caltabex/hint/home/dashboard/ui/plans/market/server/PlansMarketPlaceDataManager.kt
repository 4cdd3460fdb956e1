/*
 * Wraps the plan service calls: three asynchronous requests whose results each come back as a pair
 * of LiveData streams (one for data, one for error text), plus one blocking request. Each method
 * builds a service from PlansServiceProvider and sends its request. The async callbacks post
 * either the response body or, through onFailure, an error message. Observers read only the public
 * LiveData views, and only this class posts to the backing MutableLiveData.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.ActivatePlan
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlanDetails
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlansMarketPlaceCategory
import com.caltabex.hint.retrofit.plans.PlansServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlansMarketPlaceDataManager {
    private val mutableDataLiveData = MutableLiveData<List<PlansMarketPlaceCategory>>()
    val dataLiveData: LiveData<List<PlansMarketPlaceCategory>> = mutableDataLiveData

    private val mutableDataErrorLiveData = MutableLiveData<String>()
    val dataErrorLiveData: LiveData<String> = mutableDataErrorLiveData

    private val mutablePlanDetailsLiveData = MutableLiveData<PlanDetails>()
    val planDetailsLiveData: LiveData<PlanDetails> = mutablePlanDetailsLiveData

    private val mutablePlanDetailsErrorLiveData = MutableLiveData<String>()
    val planDetailsErrorLiveData: LiveData<String> = mutablePlanDetailsErrorLiveData

    private val mutableActivatePlanLiveData = MutableLiveData<Boolean>()
    val activatePlanLiveData: LiveData<Boolean> = mutableActivatePlanLiveData

    private val mutableActivatePlanErrorLiveData = MutableLiveData<String>()
    val activatePlanErrorLiveData: LiveData<String> = mutableActivatePlanErrorLiveData

    /**
     * Returns at once; the category list or error text arrives later on dataLiveData or
     * dataErrorLiveData, and each call starts a new request.
     */
    fun fetchPlansMarketPlaceData(token: String, gender: String, dietPreference: String, caloriesPerDayGoal: String) {
        val service = PlansServiceProvider().plansService
        service.getPlansFromMarketPlace(token, gender, dietPreference, caloriesPerDayGoal)
            .enqueue(object : Callback<List<PlansMarketPlaceCategory>> {
                override fun onResponse(call: Call<List<PlansMarketPlaceCategory>>,
                                        response: Response<List<PlansMarketPlaceCategory>>) {
                    // A 2xx status with a missing body counts as a failure, so dataLiveData only
                    // receives non-null lists.
                    if (response.isSuccessful && response.body() != null) {
                        mutableDataLiveData.postValue(response.body())
                    } else {
                        // Non-success responses are routed through onFailure, so observers see the
                        // fixed text "Error!" rather than the HTTP status or error body.
                        onFailure(call, RuntimeException("Error!"))
                    }
                }

                override fun onFailure(call: Call<List<PlansMarketPlaceCategory>>, t: Throwable) {
                    // postValue may be called from any thread and delivers on the main thread;
                    // localizedMessage can be null for exceptions without a message.
                    mutableDataErrorLiveData.postValue(t.localizedMessage)
                }
            })
    }

    fun fetchPlanSummary(token: String, planId: String) {
        val service = PlansServiceProvider().plansService
        service.getPlanSummary(token, planId)
            .enqueue(object : Callback<PlanDetails> {
                override fun onResponse(call: Call<PlanDetails>,
                                        response: Response<PlanDetails>) {
                    if (response.isSuccessful && response.body() != null) {
                        mutablePlanDetailsLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Error!"))
                    }
                }

                override fun onFailure(call: Call<PlanDetails>, t: Throwable) {
                    mutablePlanDetailsErrorLiveData.postValue(t.localizedMessage)
                }
            })
    }

    /**
     * execute() runs synchronously on the calling thread, so callers must stay off the main
     * thread; Retrofit throws IOException to the caller on network failure, and no LiveData is
     * updated.
     */
    fun updatePlanStartDate(planId: String, token: String, date: String) {
        val service = PlansServiceProvider().plansService
        service.updateUserPlanStartDate(
            token,
            planId,
            date
        ).execute()
    }

    /**
     * Posts true on activatePlanLiveData when a successful response arrives, or an error message otherwise.
     */
    fun activatePlan(planId: String, token: String, date: String) {
        // Clears any earlier error first so a retry does not show a stale message; observers of
        // activatePlanErrorLiveData must accept null.
        mutableActivatePlanErrorLiveData.postValue(null)

        val service = PlansServiceProvider().plansService
        service.activatePlan(
            token,
            ActivatePlan(planId, date)
        ).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // With a Void body, success is judged by status alone, and activatePlanLiveData is
                // never set back to false here.
                if (response.isSuccessful) {
                    mutableActivatePlanLiveData.postValue(true)
                } else {
                    onFailure(call, RuntimeException("Error!"))
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                mutableActivatePlanErrorLiveData.postValue(t.localizedMessage)
            }
        })

    }
}
