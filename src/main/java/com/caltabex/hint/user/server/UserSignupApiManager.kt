/*
 * Sends a new-user request through the user service and reports the outcome on two LiveData
 * streams: true on userResponse for any successful HTTP status, or a fixed message on
 * errorResponse for network errors and non-success codes alike.
 */
package com.caltabex.hint.user.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.retrofit.user.UserServiceProvider
import com.caltabex.hint.user.server.model.UserSignupInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserSignupApiManager {

    private val tag = "UserSignupApiManager"

    private val _userResponse = MutableLiveData<Boolean>()
    val userResponse: LiveData<Boolean>
        get() = _userResponse


    private val _errorLiveData = MutableLiveData<String>()
    val errorResponse: LiveData<String>
        get() = _errorLiveData

    fun createNewUserAccount(userSignupInfo: UserSignupInfo) {

        // Clears any earlier error first; observers therefore see null on errorResponse and must
        // accept it.
        _errorLiveData.postValue(null)

        val userService = UserServiceProvider().getUserService()
        userService.createUserAccount(userSignupInfo).enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {

                if (response.isSuccessful) {
                    _userResponse.postValue(true)
                } else {
                    // Routes HTTP errors into onFailure so both failure kinds log and post the
                    // same message.
                    this.onFailure(call, java.lang.RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<Void?>, t: Throwable) {

                Log.e(tag, t.localizedMessage ?: "")
                _errorLiveData.postValue("Error trying to create new user!")
            }
        })
    }
}
