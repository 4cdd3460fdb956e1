/*
 * Wraps one UserProfileApiManager for the user profile screens. Each request method starts a
 * server call and returns nothing. Results and errors come back through the public LiveData
 * fields, each mapped from a stream the manager exposes. Transformations.map only runs its lambda
 * while the result has an active observer, so conversions happen lazily. The token passed to
 * getUserProfile is stored and joined to each profile response as it is mapped.
 */
package com.caltabex.hint.user.ui

import android.content.Context

import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.model.FCMTokenBody
import com.caltabex.hint.home.dashboard.ui.plans.UserPersonalInfo
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.ui.goals.UserGoalsInfo
import com.caltabex.hint.user.ui.model.UserProfileInfo

class UserViewModel : ViewModel() {
    private val userApiManager = UserProfileApiManager()
    /**
     * Stays null until getUserProfile runs. The value read is the one current when a response is
     * mapped, not when it was requested. So after two quick getUserProfile calls with tokens A
     * then B, both responses may carry B.
     */
    private var userToken: String? = null

    /**
     * Each raw profile response is rebuilt with UserProfileInfo.build and paired with the stored
     * token.
     */
    val userResponse = Transformations.map(
        userApiManager.userProfileResponse
    ) { UserInfo(UserProfileInfo.build(it), userToken) }
    /**
     * Identity map that passes the manager's error values through as they are.
     */
    val errorLiveData = Transformations.map(
        userApiManager.userProfileErrorResponse
    ) { it }

    /**
     * A null response stays null. Otherwise only the email and phone number are kept.
     */
    val userPersonalIdLiveData = Transformations.map(
        userApiManager.getUserInfoResponse()
    ) { it?.let { UserPersonalInfo(email = it.email, phonenumber = it.phoneNumber) } }
    val getUserInfoErrorLiveData = Transformations.map(
        userApiManager.getUserInfoResponseError()
    ) { it }

    val deleteAccountErrorLiveData = Transformations.map(
        userApiManager.getDeleteUserAccountErrorLiveData()
    ) { it }
    val deleteAccountResponseLiveData = Transformations.map(
        userApiManager.getDeleteUserAccountLiveData()
    ) { it }

    val getUserGoalsErrorLiveData = Transformations.map(
        userApiManager.getUserGoalsResponseErrorLiveData()
    ) { it }
    /**
     * A null goals response maps to null. Otherwise UserGoalsInfo.build converts it, the same way
     * as the reset stream below.
     */
    val getUserGoalsResponseLiveData = Transformations.map(
        userApiManager.getUserGoalsResponseLiveData()
    ) { userGoals ->
        userGoals?.let { UserGoalsInfo.build(it) }
    }

    val resetUserGoalsErrorLiveData = Transformations.map(
        userApiManager.getResetUserGoalsResponseErrorLiveData()
    ) { it }
    val resetUserGoalsResponseLiveData = Transformations.map(
        userApiManager.getResetUserGoalsResponseLiveData()
    ) { userGoals ->
        userGoals?.let { UserGoalsInfo.build(it) }
    }


    fun getUserPersonalInfo(token: String) {
        userApiManager.getUserInfo(token)
    }

    fun getUserProfile(token: String, context: Context) {
        // Stored before the request starts, so the response mapping can attach it.
        userToken = token
        userApiManager.getUserProfile(token, context)
    }

    fun deleteUserAccount(token: String) {
        userApiManager.deleteUserAccount(token)
    }

    fun unRegisterFCMToken(token: String) {
        userApiManager.unregisterFCMToken(token)
    }

    fun removeFCMTokenFromUserId(token: String, fcmToken: String) {
        // The raw FCM token is wrapped in FCMTokenBody before being sent with the user token.
        userApiManager.removeFCMTokenFromUserId(token, FCMTokenBody(fcmToken))
    }

    fun getUserGoals(token: String) {
        userApiManager.getUserGoals(token)
    }

    fun resetUserGoals(token: String) {
        // Sends the current time, formatted by Utils.getLongDateInServerFormat, together with the
        // token.
        userApiManager.resetUserGoals(token, Utils.getLongDateInServerFormat(System.currentTimeMillis()))
    }

    companion object {
        const val USER_PROFILE_INFO = "USER_PROFILE_INFO"
        const val USER_IMAGE_URL = "USER_IMAGE_URL"
    }
}
