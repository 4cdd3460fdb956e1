/*
 * Exposes the plan-day screen's data from PlanDayDataManager to the UI as LiveData. Most streams
 * are the manager's LiveData passed through map, and the dos/donts, tips and FAQ responses are
 * turned into list models by their build functions. The day view itself is assembled in
 * initObservers, where a MediatorLiveData merges the fetched plan day with the expanded header
 * keys and posts a rebuilt PlanDayDataList whenever either changes. The fetch methods only forward
 * tokens and ids to the manager, and results arrive later through those LiveData. initObservers
 * must run with a lifecycle owner before the day model updates.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.home.dashboard.ui.plans.day.info.PlanDosDontsDataList
import com.caltabex.hint.home.dashboard.ui.plans.day.info.PlanFAQDataList
import com.caltabex.hint.home.dashboard.ui.plans.day.info.PlanTipsDataList
import com.caltabex.hint.home.dashboard.ui.plans.day.server.PlanDayDataManager

import java.util.ArrayList

class PlanDayViewModel : ViewModel() {

    /**
     * All requests go through this manager, and every LiveData below is derived from its LiveData,
     * so observers see results only once its fetches emit.
     */
    val manager = PlanDayDataManager()


    ///////////////////////////////////////////////////////////////////////////
    // Plan do's and donts LiveData
    ///////////////////////////////////////////////////////////////////////////
    private val _planDayDosDontsInfoLiveData = manager.planDosDontsLiveData.map {
        // map transforms only while the result has an active observer, so build runs per emission
        // only when the UI is observing.
        PlanDosDontsDataList.build(it)
    }
    val planDayDosDontsInfoLiveData: LiveData<PlanDosDontsDataList>
        get() = _planDayDosDontsInfoLiveData

    /**
     * The identity map republishes the manager's error message as read-only LiveData, so the UI
     * can observe it but not set it.
     */
    private val _planDayDosDontsInfoErrorLiveData = manager.planDosDontsErrorLiveData.map {
        it
    }
    val planDayDosDontsInfoErrorLiveData: LiveData<String?>
        get() = _planDayDosDontsInfoErrorLiveData


    ///////////////////////////////////////////////////////////////////////////
    // Plan Tips LiveData
    ///////////////////////////////////////////////////////////////////////////
    private val _planDayTipsInfoLiveData = manager.planTipsLiveData.map {
        PlanTipsDataList.build(it)
    }
    val planDayTipsInfoLiveData: LiveData<PlanTipsDataList>
        get() = _planDayTipsInfoLiveData

    private val _planDayTipsInfoErrorLiveData = manager.planTipsErrorLiveData.map {
        it
    }
    val planDayTipsInfoErrorLiveData: LiveData<String?>
        get() = _planDayTipsInfoErrorLiveData


    ///////////////////////////////////////////////////////////////////////////
    // Plan FAQ LiveData
    ///////////////////////////////////////////////////////////////////////////
    private val _planDayFAQLiveData = manager.planFAQLiveData.map {
        PlanFAQDataList.build(it)
    }
    val planDayFAQLiveData: LiveData<PlanFAQDataList>
        get() = _planDayFAQLiveData

    private val _planDayFAQErrorLiveData = manager.planFAQErrorLiveData.map {
        it
    }
    val planDayFAQErrorLiveData: LiveData<String?>
        get() = _planDayFAQErrorLiveData


    ///////////////////////////////////////////////////////////////////////////
    // Deactivate Plan LiveData
    ///////////////////////////////////////////////////////////////////////////
    private val _deactivatePlanLiveData = manager.deactivatePlanLiveData.map { it }
    val deactivatePlanLiveData: LiveData<Boolean?>
        get() = _deactivatePlanLiveData

    private val _deactivatePlanErrorLiveData = manager.deactivatePlanErrorLiveData.map { it }
    val deactivatePlanErrorLiveData: LiveData<String?>
        get() = _deactivatePlanErrorLiveData

    ///////////////////////////////////////////////////////////////////////////
    // Plan Activity LiveData
    ///////////////////////////////////////////////////////////////////////////
    var currentChosenDate: Long = System.currentTimeMillis()
    /**
     * Keys of the headers the user has expanded; it is a mediator source, so toggling a header
     * rebuilds the day list without refetching.
     */
    private val expandedHeadersLiveData = MutableLiveData<ArrayList<String>>()
    /**
     * Only fetchPlanPreview sets this and nothing here resets it, so every later day response in
     * this instance skips marking the plan active.
     */
    private var isPreviewMode: Boolean = false

    /**
     * The mediator posts the merged model here rather than emitting through itself, so the UI
     * observes this field.
     */
    val planDayUiModelLiveData = MutableLiveData<PlanDayDataList>()
    private val mediatorLiveData = MediatorLiveData<PlanDayDataList>()

    private val _planDayErrorLiveData = manager.planDayErrorLiveData.map { it }
    val planDayErrorLiveData: LiveData<Int?> get() = _planDayErrorLiveData

    /**
     * Removing the old observer and both sources first lets this be called again with a new owner;
     * addSource throws if a source is already added with a different observer, and each lambda
     * here is a new instance.
     */
    fun initObservers(lifecycleOwner: LifecycleOwner) {
        mediatorLiveData.removeObservers(lifecycleOwner)
        mediatorLiveData.removeSource(manager.planDayLiveData)
        mediatorLiveData.removeSource(expandedHeadersLiveData)
        // No-op observer keeps the mediator and its sources active
        mediatorLiveData.observe(lifecycleOwner, {

        })

        // Null responses are ignored, and the date used is currentChosenDate when the response
        // arrives, not the date passed to the fetch.
        mediatorLiveData.addSource(manager.planDayLiveData) { planDayResponse ->
            planDayResponse?.let {
                if (!isPreviewMode)
                    ActivePlanInfo.setActivePlanAvailable(it.name)

                val serverFormattedDate = Utils.getDateInServerFormat(currentChosenDate)

                // Before any header is toggled, an empty key list is passed to the builder.
                val expandedHeaders = if (expandedHeadersLiveData.value != null) {
                    expandedHeadersLiveData.value!!
                } else {
                    ArrayList()
                }

                // postValue hands the value to the main thread, and if several posts come before
                // it runs, only the last one is delivered.
                planDayUiModelLiveData.postValue(
                    PlanDayDataList.buildDataList(
                            serverFormattedDate,
                            it,
                            expandedHeaders,
                            Utils.isInTheFuture(currentChosenDate)
                    )
                )
            }
        }

        // Rebuilds from the last cached plan day, which may still be null here if no day has
        // loaded yet.
        mediatorLiveData.addSource(expandedHeadersLiveData) {
            it?.let {
                planDayUiModelLiveData.postValue(
                    PlanDayDataList.buildDataList(
                        Utils.getDateInServerFormat(currentChosenDate),
                        manager.planDayLiveData.value,
                        it,
                        Utils.isInTheFuture(currentChosenDate)
                    )
                )
            }
        }
    }

    /**
     * Removing before adding keeps each key at most once: expanding "Breakfast" twice leaves one
     * entry, and collapsing removes it. The same list instance is changed and then posted again,
     * which makes the mediator source fire.
     */
    fun updateExpandedState(key: String, isExpanded: Boolean) {
        val expandedHeaders = if (expandedHeadersLiveData.value != null) {
            expandedHeadersLiveData.value!!
        } else
            arrayListOf()

        expandedHeaders.remove(key)
        if (isExpanded)
            expandedHeaders.add(key)
        expandedHeadersLiveData.postValue(expandedHeaders)
    }


    /**
     * The timestamp is converted to server format here, but currentChosenDate is not updated, so
     * the caller sets it separately.
     */
    fun fetchPlanForDay(dateTimestamp: Long, token: String) {
        val serverFormattedDate = Utils.getDateInServerFormat(dateTimestamp)
        manager.fetchPlanDetailsForDay(token, serverFormattedDate)
    }

    fun fetchPlanPreview(planId: String, token: String) {
        // The flag is set before the request so that the response handler already sees preview
        // mode.
        isPreviewMode = true
        manager.fetchPlanPreview(token, planId)
    }

    fun fetchDosAndDonts(token: String, planId: String) {
        manager.getPlanDosDonts(token, planId)
    }

    fun fetchFAQs(token: String, planId: String) {
        manager.getPlanFaqs(token, planId)
    }

    fun fetchTips(token: String, planId: String) {
        manager.getPlanTips(token, planId)
    }

    /**
     * The outcome arrives through deactivatePlanLiveData, or through deactivatePlanErrorLiveData
     * on failure.
     */
    fun deactivateActivePlan(token: String) {
        manager.deactivateActivePlan(token)
    }

}
