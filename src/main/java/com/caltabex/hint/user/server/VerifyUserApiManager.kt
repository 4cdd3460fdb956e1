/*
 * Sends a verify-user request with the token as a Bearer header and reports back on two LiveData
 * streams: true on verifyResponse for any successful HTTP status, or a fixed message on
 * errorResponse otherwise.
 */
package com.caltabex.hint.user.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.retrofit.user.UserServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyUserApiManager {

    private val tag = "VerifyUserApiManager"

    /**
     * Only ever set to true and never reset to false, so a second success posts the same value
     * again.
     */
    private val _verifyResponse = MutableLiveData<Boolean>()
    val verifyResponse: LiveData<Boolean>
        get() = _verifyResponse


    private val _errorLiveData = MutableLiveData<String>()
    val errorResponse: LiveData<String>
        get() = _errorLiveData

    fun sendVerifyUserRequest(token: String) {

        //reset error livedata
        _errorLiveData.postValue(null)

        val userService = UserServiceProvider().getUserService()
        userService.verifyUserRequest("Bearer $token").enqueue(object : Callback<Void?> {

            override fun onFailure(call: Call<Void?>, t: Throwable) {

                Log.e(tag, t.localizedMessage ?: "")
                _errorLiveData.postValue("Error trying to reset password!")
            }

            override fun onResponse(
                call: Call<Void?>,
                response: Response<Void?>
            ) {

                if (response.isSuccessful) {
                    _verifyResponse.postValue(true)
                } else {
                    // Non-success codes reuse onFailure, so they log and post the same message as
                    // network errors.
                    this.onFailure(call, java.lang.RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })

    }
}
