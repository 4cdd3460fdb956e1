/*
 * Sends a forgot-password request for a user id through the user service and reports the outcome
 * through two LiveData streams. Callers observe forgotResponse for a Boolean and
 * loginErrorResponse for an error message, then call sendForgotPasswordRequest. The asynchronous
 * Retrofit callback then fills one stream or the other.
 */
package com.caltabex.hint.reset

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.reset.server.model.UserForgotInfo
import com.caltabex.hint.reset.server.model.UserPasswordResponse
import com.caltabex.hint.retrofit.user.UserServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordApiManager {
    private val tag = "ForgotPasswordApiManager"

    private val forgotResponseLiveData = MutableLiveData<Boolean>()
    private val errorLiveData = MutableLiveData<String?>()

    val forgotResponse: LiveData<Boolean>
        get() {
            return forgotResponseLiveData
        }

    val loginErrorResponse: LiveData<String?>
        get() {
            return errorLiveData
        }

    fun sendForgotPasswordRequest(userId: String) {
        // Clears any earlier error first, so observers do not keep showing a stale message for the
        // new request.
        errorLiveData.postValue(null)
        val userService = UserServiceProvider().getUserService()
        userService.forgotPasswordRequest(UserForgotInfo(userId)).enqueue(object : Callback<UserPasswordResponse> {
            override fun onFailure(call: Call<UserPasswordResponse>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                errorLiveData.postValue("Error trying to reset password!")
            }

            override fun onResponse(call: Call<UserPasswordResponse>, response: Response<UserPasswordResponse>) {
                val userPasswordResponse = response.body()
                if (response.isSuccessful && (userPasswordResponse != null)) {
                    // Posts true only when the body's error is null or empty; a successful body
                    // with error "x" posts false and sets no error message.
                    forgotResponseLiveData.postValue(userPasswordResponse.error.isNullOrEmpty())
                } else {
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })
    }
}
