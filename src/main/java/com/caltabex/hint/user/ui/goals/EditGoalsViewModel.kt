/*
 * Saves edited user goals through its own UserProfileApiManager. saveUserGoals starts the request,
 * and the outcome arrives through the two LiveData fields. Error values pass through unchanged, a
 * null result stays null, and any other result is converted by UserGoalsInfo.build.
 */
package com.caltabex.hint.user.ui.goals

import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserGoalsUpdated

class EditGoalsViewModel : ViewModel() {
    private val userApiManager = UserProfileApiManager()

    val saveUserGoalsErrorLiveData = Transformations.map(
        userApiManager.saveUserGoalsResponseErrorLiveData()
    ) { it }
    val saveUserGoalsResponseLiveData = Transformations.map(
        userApiManager.saveUserGoalsResponseLiveData()
    ) { userGoals ->
        userGoals?.let { UserGoalsInfo.build(it) }
    }

    // save user goals
    fun saveUserGoals(token: String, updateUserGoals: UserGoalsUpdated) {
        userApiManager.saveUserGoals(token, updateUserGoals)
    }
}
