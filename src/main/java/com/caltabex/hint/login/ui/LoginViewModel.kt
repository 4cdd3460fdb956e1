/*
 * Connects the login screens to LoginApiManager: OTP requests and verification go to the API
 * manager, and its response LiveData are mapped into the values the screens observe. A successful
 * OTP verification and a social login through setTokens both store the login with LoginManager,
 * notify SurveyConditionsValidationManager, initialise purchases and fetch the plan status with
 * the access token. OTP results reach observers through verifyOTPResponse, and social results
 * through externalSignInInfoLiveData.
 */
package com.caltabex.hint.login.ui


import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.Hint
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.LoginApiManager
import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager

class LoginViewModel : ViewModel() {

    private val loginApiManager = LoginApiManager()

    private var loginInfoLiveData = MutableLiveData<LoginInfo>()

    /**
     * Emits the attempt id from the first OTP request, or null for a null response.
     */
    val loginWithOTPInitialResponse: LiveData<String?> =
        Transformations.map(loginApiManager.loginResponse) { loginResponse ->
            loginResponse?.attemptId
        }

    /**
     * Transformations.map observes its source only while verifyOTPResponse has an active observer,
     * so these side effects run once per new response only then. A null response maps to null
     * without side effects; a response without an access token is still stored, but purchases and
     * plan status are skipped.
     */
    val verifyOTPResponse: LiveData<LoginInfo?> =
        Transformations.map(loginApiManager.otpVerifyResponse) { loginResponse ->
            loginResponse?.let {
                LoginManager.setLoginComplete(
                    Hint.applicationContext,
                    loginResponse
                )
                SurveyConditionsValidationManager.onApplicationResumed()
                it.accessToken?.let { accessToken ->
                    PurchasesManager.init(
                        accessToken
                    )
                    ActivePlanInfo.fetchUserPlanStatus(
                        System.currentTimeMillis(),
                        accessToken
                    )
                }
                LoginInfo(
                    userToken = it.accessToken,
                    userId = it.userID,
                    method = it.method
                )
            }
        }
    /**
     * Identity maps that expose the manager's error streams as read-only LiveData.
     */
    val errorLiveData: LiveData<String?> = Transformations.map(loginApiManager.loginErrorResponse) {
        it
    }
    val otpVerifyErrorLiveData: LiveData<String?> =
        Transformations.map(loginApiManager.otpVerifyErrorResponse) {
            it
        }
    val externalSignInInfoLiveData: LiveData<LoginInfo>
        get() = loginInfoLiveData

    fun signInToGetOTP(userEmail: String?, phoneNumber: String?) {
        loginApiManager.signInToGetOTP(userEmail, phoneNumber)
    }

    fun verifyOTP(otp: String, userEmail: String?, phoneNumber: String?, attemptId: String?) {
        loginApiManager.verifyOTP(
            userEmail = userEmail,
            userPhoneNumber = phoneNumber,
            otp = otp,
            attemptId = attemptId
        )
    }

    /**
     * Social-login counterpart of the verifyOTPResponse mapping. The login is stored before
     * postValue, so observers of externalSignInInfoLiveData get the value after LoginManager
     * already holds it.
     */
    fun setTokens(accessToken: String, refreshToken: String, userId: String) {
        LoginManager.setLoginComplete(
            Hint.applicationContext,
            LoginResult(
                accessToken = accessToken,
                refreshToken = refreshToken,
                userID = userId,
                method = LoginMethod.Social
            )
        )
        SurveyConditionsValidationManager.onApplicationResumed()
        PurchasesManager.init(accessToken)
        ActivePlanInfo.fetchUserPlanStatus(System.currentTimeMillis(), accessToken)
        loginInfoLiveData.postValue(
            LoginInfo(
                userToken = accessToken,
                userId = userId,
                method = LoginMethod.Social
            )
        )
    }
}
