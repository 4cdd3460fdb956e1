/*
 * Runs the two steps of a one-time-code login against the user service and reports each step
 * through its own pair of LiveData streams, one carrying the server's result and one carrying a
 * user-facing error message. signInToGetOTP sends the email or phone number, and verifyOTP sends
 * the code with the attempt id and tags the result with how the user signed in. Each call first
 * posts null to its error stream to clear an earlier message. Each instance owns its streams, so
 * observers must watch the same instance that makes the calls.
 */
package com.caltabex.hint.login.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.login.ui.LoginMethod
import com.caltabex.hint.retrofit.user.UserServiceProvider
import com.caltabex.hint.user.server.model.UserSiginIn

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginApiManager {

    private val tag = "LoginApiManager"

    private val loginResponseData = MutableLiveData<UserSiginIn>()
    val loginResponse: LiveData<UserSiginIn> = loginResponseData
    private val errorData = MutableLiveData<String>()
    val loginErrorResponse: LiveData<String> = errorData

    private val otpVerifyResponseData = MutableLiveData<LoginResult>()
    val otpVerifyResponse: LiveData<LoginResult> = otpVerifyResponseData
    private val otpErrorData = MutableLiveData<String>()
    val otpVerifyErrorResponse: LiveData<String> = otpErrorData

    fun signInToGetOTP(userEmail: String?, userPhoneNumber: String?) {
        errorData.postValue(null)
        UserServiceProvider().getUserService().logIn(
            UserSiginIn(
                email = userEmail,
                phoneNumber = userPhoneNumber
            )
        ).enqueue(object : Callback<UserSiginIn> {
            override fun onResponse(
                call: Call<UserSiginIn>,
                response: Response<UserSiginIn>
            ) {
                // An empty body counts as a failure even when the HTTP status is successful.
                if (response.isSuccessful && response.body() != null) {
                    loginResponseData.postValue(response.body())
                } else {
                    // Routing through onFailure gives HTTP errors, empty bodies and network
                    // failures the same message.
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<UserSiginIn>, t: Throwable) {
                // A throwable with no message is logged as an empty string.
                Log.e(tag, t.localizedMessage ?: "")
                // Only this fixed text reaches observers; the cause is kept in the log.
                errorData.postValue("Login Failed, please try again!")
            }
        })
    }

    fun verifyOTP(
        userEmail: String?, userPhoneNumber: String?,
        otp: String, attemptId: String?
    ) {
        otpErrorData.postValue(null)
        UserServiceProvider().getUserService().verifyOTP(
            UserSiginIn(
                userEmail,
                userPhoneNumber,
                attemptId,
                code = otp
            )
        ).enqueue(object : Callback<LoginResult> {
            override fun onResponse(
                call: Call<LoginResult>,
                response: Response<LoginResult>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // body() returns the same object each call, so the method set here is carried
                    // by the posted value. A null or empty email (the code sheet sends "" for the
                    // contact not used) gives PhoneNumber, even if the phone number is also null.
                    response.body()?.apply {
                        method = if (userEmail.isNullOrEmpty()) LoginMethod.PhoneNumber else LoginMethod.Email
                    }
                    // The success stream gets only responses with a body, so observers never
                    // receive null from it.
                    otpVerifyResponseData.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<LoginResult>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                // Posted for both network failures and rejected responses, so the message cannot
                // show which one happened.
                otpErrorData.postValue("OTP Verify Failed, please try again!")
            }
        })
    }
}
