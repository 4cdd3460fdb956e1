/*
 * Supplies the plans marketplace data to the UI by wrapping a PlansMarketPlaceDataManager and
 * reshaping its LiveData. The fetch and update methods add a "Bearer " prefix to the token and
 * pass the call to the manager. Results come back on the manager's LiveData, and the mapped fields
 * here reshape them. Marketplace data is built into both a large-display list and a data list,
 * plan details become a PlanDetailsDataList, and error and activation values pass through
 * unchanged. A Transformations.map function only runs while its resulting LiveData has an active
 * observer.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.PlansMarketPlaceDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlansMarketPlaceViewModel : ViewModel() {

  /**
   * Each ViewModel instance creates its own manager, so the manager's LiveData state lasts exactly
   * as long as this ViewModel.
   */
  private val manager = PlansMarketPlaceDataManager()

  /**
   * This field and dataListLiveData both come from the same source. A null payload stays null here
   * and does not produce an empty list.
   */
  val largeDisplayTypeListLiveData: LiveData<List<PlanUiModel>?> = Transformations.map(manager.dataLiveData) {
    it?.let { data ->
      PlansMarketLargeDisplayTypeList.buildLargeDisplayTypeList(data)
    }
  }

  val dataListLiveData: LiveData<PlansMarketDataList?> = Transformations.map(manager.dataLiveData) {
    it?.let { data ->
      PlansMarketDataList.buildDataList(data)
    }
  }


  /**
   * This and the other identity maps below expose the manager's LiveData through this ViewModel
   * without changing the values.
   */
  val dataListErrorLiveData = Transformations.map(manager.dataErrorLiveData) {
    return@map it
  }

  val planDetailsLiveData = Transformations.map(manager.planDetailsLiveData){
    it?.let { planDailyHeader ->
      PlanDetailsDataList.buildDataList(planDailyHeader)
    }
  }

  val planDetailsErrorLiveData = Transformations.map(manager.planDetailsErrorLiveData){
    it
  }

  val activatePlanLiveData = Transformations.map(manager.activatePlanLiveData){
    it
  }

  val activatePlanErrorLiveData = Transformations.map(manager.activatePlanErrorLiveData){
    it
  }

  /**
   * These are the labels sent to the plan store. The top-level toPlanStoreMealPreference maps the
   * app's preference keys onto them.
   */
  companion object {
    const val PLAN_STORE_MEAL_PREFERENCE_OVO_VEG = "Ovo Vegetarian"
    const val PLAN_STORE_MEAL_PREFERENCE_VEG = "Vegetarian"
    const val PLAN_STORE_MEAL_PREFERENCE_NON_VEG = "Non Vegetarian"
    const val PLAN_STORE_MEAL_PREFERENCE_VEGAN = "Vegan"
  }

  /**
   * Only the diet preference is converted; for example "vegan" becomes "Vegan". Gender and the
   * calorie goal are passed on as given.
   */
  fun fetchPlansMarketPlaceData(token: String, gender: String, dietPreference: String, caloriesPerDayGoal: String) {
    manager.fetchPlansMarketPlaceData(
      "Bearer $token",
      gender,
      dietPreference.toPlanStoreMealPreference(),
      caloriesPerDayGoal
    )
  }

  fun fetchPlanSummary(
    token: String,
    planId: String
  ) {
    manager.fetchPlanSummary("Bearer $token", planId)
  }

  /**
   * The manager call runs on the IO dispatcher inside viewModelScope, and the callback runs on
   * Main only after that call returns. If the ViewModel is cleared first, the scope is cancelled
   * and the callback may never run.
   */
  fun updatePlanStartDate(planId:String,token: String,date:String,function: () -> Unit){
    viewModelScope.launch(Dispatchers.IO) {
      manager.updatePlanStartDate(planId, "Bearer $token",date)
      withContext(Dispatchers.Main) {
        function()
      }
    }
  }

  /**
   * Logs the plan id and date under the tag "PlansMarketPlace" before handing the call to the
   * manager.
   */
  fun activatePlan(planId: String, token: String, date: String) {
    Log.d("PlansMarketPlace","activatePlan: $planId $date")
    manager.activatePlan(planId, "Bearer $token", date)
  }

}

// Maps the app's diet preference key to the plan store's meal preference label.
fun String.toPlanStoreMealPreference() = when (this) {
  "ovoVegetarian" -> PlansMarketPlaceViewModel.PLAN_STORE_MEAL_PREFERENCE_OVO_VEG
  "vegetarian" -> PlansMarketPlaceViewModel.PLAN_STORE_MEAL_PREFERENCE_VEG
  "nonVegetarian" -> PlansMarketPlaceViewModel.PLAN_STORE_MEAL_PREFERENCE_NON_VEG
  "vegan" -> PlansMarketPlaceViewModel.PLAN_STORE_MEAL_PREFERENCE_VEGAN
  else -> ""
}
