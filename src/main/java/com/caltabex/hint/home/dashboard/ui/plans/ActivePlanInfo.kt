/*
 * Holds the name of the user's active plan in a LiveData that the whole app shares. Each change is
 * also saved under one preference key, and that saved value seeds the LiveData when it is created.
 * Results from the day-data manager reach it through observers registered in init.
 */
package com.caltabex.hint.home.dashboard.ui.plans

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.plans.day.server.PlanDayDataManager

object ActivePlanInfo {


    private const val LAST_KNOWN_ACTIVE_PLAN_NAME = "LAST_KNOWN_ACTIVE_PLAN_NAME"

    val activePlanAvailableLiveData = MutableLiveData<String?>(
        Preferences.getPrefString(Hint.applicationContext, LAST_KNOWN_ACTIVE_PLAN_NAME)
    )

    val activePlanAvailableLiveDataReadOnly : LiveData<String?>
        get() = activePlanAvailableLiveData

    private val manager: PlanDayDataManager = PlanDayDataManager()

    /**
     * observeForever must be called on the main thread, so the object has to be touched there
     * first. Each status sets the plan day's name, or null when it has no plan day, and any error
     * clears the name.
     */
    init {
        manager.userPlanStatusLiveData.observeForever {
            if (it?.planDay != null) {
                setActivePlanAvailable(it.planDay.name)
            } else {
                setActivePlanAvailable(null)
            }
        }
        manager.userPlanStatusErrorLiveData.observeForever {
            setActivePlanAvailable(null)
        }
    }


    /**
     * postValue delivers later on the main thread. So isActivePlanAvailable or getActivePlanName
     * called straight after this can still see the old name.
     */
    fun setActivePlanAvailable(planName: String?) {
        Log.d("ActivePlanInfo", "setActivePlanAvailable: $planName")
        activePlanAvailableLiveData.postValue(planName)
        Preferences.setPrefValue(Hint.applicationContext, LAST_KNOWN_ACTIVE_PLAN_NAME, planName)
    }

    fun isActivePlanAvailable() : Boolean {
        // A null name and an empty name both count as no active plan.
        return !activePlanAvailableLiveData.value.isNullOrEmpty()
    }
    

    fun fetchUserPlanStatus(timeStamp: Long, token : String) {
        val dayInFormat = Utils.getDateInServerFormat(timeStamp)
        // The result comes back only through the observers registered in init.
        manager.fetchUserPlanStatusForDay(token, dayInFormat)
    }

    fun getActivePlanName(): String {
        return activePlanAvailableLiveData.value ?: ""
    }

}
