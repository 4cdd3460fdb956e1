/*
 * Sends password-reset requests with a bearer token and reports results through LiveData. One
 * overload sets a new password from a token alone; the other also sends the old password for a
 * logged-in user. Both overloads share resetResponse and errorResponse, so an observer cannot tell
 * which call a value came from. Each call first clears the error, then the asynchronous Retrofit
 * callback posts either a success flag or a fixed error string.
 */
package com.caltabex.hint.reset

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.reset.server.model.LoggedInUserResetInfo
import com.caltabex.hint.reset.server.model.UserPasswordResponse
import com.caltabex.hint.reset.server.model.UserResetInfo
import com.caltabex.hint.retrofit.user.UserServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordApiManager {
    private val tag = "ResetPasswordApiManager"

    private val resetResponseLiveData = MutableLiveData<Boolean>()
    private val errorLiveData = MutableLiveData<String?>()

    val resetResponse: LiveData<Boolean>
        get() {
            return resetResponseLiveData
        }

    val errorResponse: LiveData<String?>
        get() {
            return errorLiveData
        }

    fun sendResetPasswordRequest(token: String, newPassword: String) {
        errorLiveData.postValue(null)
        val userService = UserServiceProvider().getUserService()
        // The token goes out as "Bearer <token>", and the new password fills both the confirm and
        // password fields.
        userService.resetPasswordRequest("Bearer $token", UserResetInfo(newPassword, newPassword)).enqueue(object : Callback<UserPasswordResponse> {
            override fun onFailure(call: Call<UserPasswordResponse>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                errorLiveData.postValue("Error trying to reset password!")
            }

            override fun onResponse(call: Call<UserPasswordResponse>, response: Response<UserPasswordResponse>) {
                val userPasswordResponse = response.body()
                if (response.isSuccessful && (userPasswordResponse != null)) {
                    // Posts true when error is null or empty; a successful body with a non-empty
                    // error posts false and no error message.
                    resetResponseLiveData.postValue(userPasswordResponse.error.isNullOrEmpty())
                } else {
                    // A non-2xx status or a missing body, such as HTTP 500, goes to onFailure and
                    // posts the same generic error as a network fault.
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })
    }

    fun sendResetPasswordRequest(token: String, oldPassword: String, newPassword: String) {
        errorLiveData.postValue(null)
        val userService = UserServiceProvider().getUserService()
        // Arguments map in order to oldPassword, confirmPassword and password, so the new password
        // fills the last two.
        userService.resetLoggedInUserPasswordRequest("Bearer $token", LoggedInUserResetInfo(oldPassword, newPassword, newPassword)).enqueue(object : Callback<UserPasswordResponse> {
            override fun onFailure(call: Call<UserPasswordResponse>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                errorLiveData.postValue("Error trying to reset password!")
            }

            override fun onResponse(call: Call<UserPasswordResponse>, response: Response<UserPasswordResponse>) {
                val userPasswordResponse = response.body()
                if (response.isSuccessful && (userPasswordResponse != null)) {
                    resetResponseLiveData.postValue(userPasswordResponse.error.isNullOrEmpty())
                } else {
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })
    }
}
