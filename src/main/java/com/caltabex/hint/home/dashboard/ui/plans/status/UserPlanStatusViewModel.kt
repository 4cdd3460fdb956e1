/*
 * Exposes a plan data manager's day status and error streams, and starts a fetch for a given day.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.plans.day.server.PlanDayDataManager
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.UserPlanStatus

class UserPlanStatusViewModel : ViewModel() {
  val manager = PlanDayDataManager()

  /**
   * The identity map passes values through unchanged, exposing the manager's streams as read-only
   * LiveData.
   */
  val userPlanStatusLiveData: LiveData<UserPlanStatus> = Transformations.map(manager.userPlanStatusLiveData) { it }
  val userPlanStatusErrorLiveData: LiveData<String> = Transformations.map(manager.userPlanStatusErrorLiveData) { it }

  fun fetchUserPlanStatus(
    timeStamp: Long,
    token: String
  ) {
    // The timestamp is turned into the server date format before the request.
    val date = Utils.getDateInServerFormat(timeStamp)
    manager.fetchUserPlanStatusForDay(token, date)
  }
}
