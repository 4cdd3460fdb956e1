/*
 * Fetches plan-day data from the plans web service and exposes each result as a read-only LiveData
 * pair: one stream for the payload and one for the error. Every method builds a fresh
 * PlansServiceProvider, sends the token as a Bearer header and enqueues the call. Results arrive
 * asynchronously and are handed over with postValue from the callback thread. Success writes only
 * the payload stream and failure writes only the error stream, so observers must watch both.
 * fetchPlanPreview and fetchPlanDetailsForDay share one stream pair, so the response that lands
 * last is the one observers see.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.DosAndDontsData
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.FAQData
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.PlanDayResponse
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.UserPlanStatus
import com.caltabex.hint.retrofit.plans.PlansServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanDayDataManager {

    /**
     * Holds the last successful plan-day response from either the preview or the per-day request;
     * nothing here clears it, so it keeps its value after a later error.
     */
    private val _planDayLiveData = MutableLiveData<PlanDayResponse?>()
    val planDayLiveData: LiveData<PlanDayResponse?> = _planDayLiveData

    /**
     * Carries an HTTP status code for a rejected or empty response, 1001 when no response came
     * back, and null once a new plan-day request starts.
     */
    private val _planDayErrorLiveData = MutableLiveData<Int?>()
    val planDayErrorLiveData: LiveData<Int?> = _planDayErrorLiveData

    private val _userPlanStatusLiveData = MutableLiveData<UserPlanStatus?>()
    val userPlanStatusLiveData: LiveData<UserPlanStatus?> = _userPlanStatusLiveData

    /**
     * Unlike the plan-day errors, the remaining error streams carry message text rather than a
     * status code.
     */
    private val _userPlanStatusErrorLiveData = MutableLiveData<String?>()
    val userPlanStatusErrorLiveData: LiveData<String?> = _userPlanStatusErrorLiveData

    private val _planDosDontsLiveData = MutableLiveData<DosAndDontsData?>()
    val planDosDontsLiveData: LiveData<DosAndDontsData?> = _planDosDontsLiveData

    private val _planTipsLiveData = MutableLiveData<List<String>?>()
    val planTipsLiveData: LiveData<List<String>?> = _planTipsLiveData

    private val _planTipsErrorLiveData = MutableLiveData<String?>()
    val planTipsErrorLiveData: LiveData<String?> = _planTipsErrorLiveData

    private val _planDosDontsErrorLiveData = MutableLiveData<String?>()
    val planDosDontsErrorLiveData: LiveData<String?> = _planDosDontsErrorLiveData

    private val _planFaqLiveData = MutableLiveData<FAQData?>()
    val planFAQLiveData: LiveData<FAQData?> = _planFaqLiveData

    private val _planFaqErrorLiveData = MutableLiveData<String?>()
    val planFAQErrorLiveData: LiveData<String?> = _planFaqErrorLiveData

    /**
     * Posts true once deactivation succeeds; false is never posted here.
     */
    private val _deactivatePlanLiveData = MutableLiveData<Boolean?>()
    val deactivatePlanLiveData: LiveData<Boolean?> = _deactivatePlanLiveData
    private val _deactivatePlanErrorLiveData = MutableLiveData<String?>()
    val deactivatePlanErrorLiveData: LiveData<String?> = _deactivatePlanErrorLiveData


    fun fetchPlanPreview(token: String, planId: String) {
        // Clearing the error before the call lets observers drop a stale failure; because
        // postValue keeps only the latest pending value, a fast error still ends up as the final
        // value.
        _planDayErrorLiveData.postValue(null)

        val provider = PlansServiceProvider()
        val service = provider.plansService
        // The preview is selected by plan id, whereas fetchPlanDetailsForDay selects by a date
        // string already formatted for the server.
        service.getPlanPreview("Bearer $token", planId).enqueue(object : Callback<PlanDayResponse> {
            override fun onResponse(call: Call<PlanDayResponse?>, response: Response<PlanDayResponse?>) {
                // A 2xx response with no body is treated as an error and reports its status code,
                // for example 204.
                if (response.isSuccessful && response.body() != null) {
                    _planDayLiveData.postValue(response.body())
                } else {
                    _planDayErrorLiveData.postValue(response.code())
                }
            }

            override fun onFailure(call: Call<PlanDayResponse?>, t: Throwable) {
                // 1001 marks a request that failed without an HTTP response
                _planDayErrorLiveData.postValue(1001)
            }
        })
    }
    fun fetchPlanDetailsForDay(token: String, serverFormatterDate: String) {
        _planDayErrorLiveData.postValue(null)

        val provider = PlansServiceProvider()
        val service = provider.plansService
        service.getPlanForDay("Bearer $token", serverFormatterDate).enqueue(object : Callback<PlanDayResponse> {
            override fun onResponse(call: Call<PlanDayResponse?>, response: Response<PlanDayResponse?>) {
                if (response.isSuccessful && response.body() != null) {
                    _planDayLiveData.postValue(response.body())
                } else {
                    _planDayErrorLiveData.postValue(response.code())
                }
            }

            override fun onFailure(call: Call<PlanDayResponse?>, t: Throwable) {
                // 1001 marks a request that failed without an HTTP response
                _planDayErrorLiveData.postValue(1001)
            }
        })
    }

    /**
     * Does not clear its error stream first, so an earlier message stays until a new failure
     * replaces it.
     */
    fun fetchUserPlanStatusForDay(token: String, serverFormatterDate: String) {
        val provider = PlansServiceProvider()
        val service = provider.plansService
        service.getUserPlanStatusForDay("Bearer $token", serverFormatterDate).enqueue(object : Callback<UserPlanStatus> {
            override fun onResponse(call: Call<UserPlanStatus?>, response: Response<UserPlanStatus?>) {
                if (response.isSuccessful && response.body() != null) {
                    _userPlanStatusLiveData.postValue(response.body())
                } else {
                    // Posts the HTTP reason phrase from the status line rather than the status
                    // code.
                    _userPlanStatusErrorLiveData.postValue(response.message())
                }
            }

            override fun onFailure(call: Call<UserPlanStatus?>, t: Throwable) {
                _userPlanStatusErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }

    /**
     * Like the fetch methods, this returns nothing and delivers its result only through the FAQ
     * streams.
     */
    fun getPlanFaqs(token: String, planId: String) {
        _planFaqErrorLiveData.postValue(null)

        val provider = PlansServiceProvider()
        val service = provider.plansService
        service.getPlanFAQ("Bearer $token", planId).enqueue(object : Callback<FAQData> {
            override fun onResponse(call: Call<FAQData?>, response: Response<FAQData?>) {
                // An empty FAQ list counts as invalid: a 200 with an empty array goes to onFailure
                // below and posts "Invalid response!" to the error stream.
                if (response.isSuccessful && response.body()?.isNotEmpty() == true) {
                    _planFaqLiveData.postValue(response.body())
                } else {
                    // Routing through onFailure keeps one place that writes the FAQ error stream
                    // for both HTTP errors and invalid bodies.
                    this.onFailure(call, IllegalStateException("Invalid response!"))
                }
            }

            override fun onFailure(call: Call<FAQData?>, t: Throwable) {
                _planFaqErrorLiveData.postValue(t.localizedMessage)
            }
        })

    }

    fun getPlanDosDonts(token: String, planId: String) {
        _planDosDontsErrorLiveData.postValue(null)

        val provider = PlansServiceProvider()
        val service = provider.plansService
        service.getPlanDosDonts("Bearer $token", planId).enqueue(object : Callback<DosAndDontsData> {
            override fun onResponse(call: Call<DosAndDontsData?>, response: Response<DosAndDontsData?>) {
                // isValid accepts a body when either list has entries, so dos = [] with donts =
                // null is rejected, while dos = ["Walk"] with donts = null passes.
                if (response.isSuccessful && response.body()?.isValid() == true) {
                    _planDosDontsLiveData.postValue(response.body())
                } else {
                    this.onFailure(call, IllegalStateException("Invalid response!"))
                }
            }

            override fun onFailure(call: Call<DosAndDontsData?>, t: Throwable) {
                _planDosDontsErrorLiveData.postValue(t.localizedMessage)
            }
        })

    }

    fun getPlanTips(token: String, planId: String) {
        val provider = PlansServiceProvider()
        val service = provider.plansService
        service.getPlanTips("Bearer $token", planId).enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>?>, response: Response<List<String>?>) {
                // Unlike the FAQ check, an empty tips list still counts as success; only a missing
                // body or a non-2xx status reaches onFailure.
                if (response.isSuccessful && response.body() != null) {
                    _planTipsLiveData.postValue(response.body())
                } else {
                    this.onFailure(call, IllegalStateException("Invalid response!"))
                }
            }

            override fun onFailure(call: Call<List<String>?>, t: Throwable) {
                _planTipsErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }

    /**
     * Takes no plan id; the request carries only the Bearer token.
     */
    fun deactivateActivePlan(token: String) {
        val provider = PlansServiceProvider()
        val service = provider.plansService

        service.deactivateActivePlan("Bearer $token").enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                // Any 2xx status posts true, including 204 with no body, since the Void body is
                // never read.
                if (response.isSuccessful) {
                    _deactivatePlanLiveData.postValue(true)
                } else {
                    this.onFailure(call, IllegalStateException("Invalid response!"))
                }
            }

            override fun onFailure(
                call: Call<Void?>,
                t: Throwable
            ) {
                // Both transport failures and non-2xx statuses end here, with the latter carrying
                // "Invalid response!".
                _deactivatePlanErrorLiveData.postValue(t.localizedMessage)
            }
        })
    }
}
