/*
 * Makes the user's profile, account info, account deletion, goals, push token and profile image
 * calls with Retrofit. Most operations have their own result LiveData and error LiveData. Each
 * callback posts to exactly one of them, so observers of one operation never see another
 * operation's outcome. Failures and invalid replies share one path that logs the cause and posts a
 * fixed message. The profile calls also write the profile to local preferences. The push token
 * calls only log, and the goals calls share one callback factory.
 */
package com.caltabex.hint.user.server

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.model.FCMTokenBody
import com.caltabex.hint.home.dashboard.model.FCMTokenResponseBody
import com.caltabex.hint.retrofit.firebaseMessaging.FirebaseMessagingServiceProvider
import com.caltabex.hint.retrofit.user.ImageUploadServiceProvider
import com.caltabex.hint.retrofit.user.UserServiceProvider
import com.caltabex.hint.user.server.model.UserGoals
import com.caltabex.hint.user.server.model.UserGoalsUpdated
import com.caltabex.hint.user.server.model.UserInfoResult
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.server.model.UserProfileBody

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's profile, account info, goals, account deletion, push token and profile image calls.
 * Each operation reports through its own pair of LiveData, one for results and one for errors.
 * Callers pass the raw token; "Bearer " is prefixed here.
 */
class UserProfileApiManager {

    /**
     * Every callback in this class logs with this tag.
     */
    private val tag = "UserProfileApiManager"

    /**
     * The last profile fetched by getUserProfile. It is set even when the profile is not complete.
     */
    private val _userProfileResponse = MutableLiveData<UserProfile>()
    val userProfileResponse: LiveData<UserProfile>
        get() = _userProfileResponse

    private val _userProfileErrorResponse = MutableLiveData<String>()
    val userProfileErrorResponse: LiveData<String>
        get() = _userProfileErrorResponse

    /**
     * The profile returned by the last successful save. clearPostResponse sets it back to null.
     */
    private val _postUserProfileResponse = MutableLiveData<UserProfile>()
    val postUserProfileResponse: LiveData<UserProfile>
        get() = _postUserProfileResponse

    private val _postUserProfileErrorResponse = MutableLiveData<String>()
    val postUserProfileErrorResponse: LiveData<String>
        get() = _postUserProfileErrorResponse

    /**
     * Holds the uploaded image's URL as the server sent it.
     */
    private val _userProfileImageUploadResponseLiveData = MutableLiveData<String>()
    val userProfileImageUploadResponseLiveData: LiveData<String>
        get() = _userProfileImageUploadResponseLiveData

    private val _userProfileImageUploadErrorLiveData = MutableLiveData<String>()
    val userProfileImageUploadErrorLiveData: LiveData<String>
        get() = _userProfileImageUploadErrorLiveData

    private val _userInfoResponse = MutableLiveData<UserInfoResult>()
    private val _userInfoResponseError = MutableLiveData<String>()
    /**
     * The account deletion flags are both Booleans. A true value marks the outcome that happened,
     * success in one and failure in the other.
     */
    private val _deleteUserAccountLiveData = MutableLiveData<Boolean>()
    private val _deleteUserAccountErrorLiveData = MutableLiveData<Boolean>()
    /**
     * Fetching, saving and resetting goals each have their own pair of LiveData, so a screen can
     * tell which goals call finished.
     */
    private val _userGoalsResponseLiveData = MutableLiveData<UserGoals>()
    private val _userGoalsResponseErrorLiveData = MutableLiveData<String>()
    private val _saveUserGoalsResponseLiveData = MutableLiveData<UserGoals>()
    private val _saveUserGoalsResponseErrorLiveData = MutableLiveData<String>()
    private val _resetUserGoalsResponseLiveData = MutableLiveData<UserGoals>()
    private val _resetUserGoalsResponseErrorLiveData = MutableLiveData<String>()

    /**
     * Callers get read-only views of the private mutable LiveData, so only this class posts to
     * them.
     */
    fun getUserInfoResponse(): LiveData<UserInfoResult> = _userInfoResponse

    fun getUserInfoResponseError(): LiveData<String> = _userInfoResponseError

    fun getDeleteUserAccountLiveData(): LiveData<Boolean> = _deleteUserAccountLiveData

    fun getDeleteUserAccountErrorLiveData(): LiveData<Boolean> = _deleteUserAccountErrorLiveData

    fun getUserGoalsResponseLiveData(): LiveData<UserGoals> = _userGoalsResponseLiveData

    fun getUserGoalsResponseErrorLiveData(): LiveData<String> = _userGoalsResponseErrorLiveData

    /**
     * The name sounds like an action, but it only returns the save result LiveData and starts no
     * request.
     */
    fun saveUserGoalsResponseLiveData(): LiveData<UserGoals> = _saveUserGoalsResponseLiveData

    fun saveUserGoalsResponseErrorLiveData(): LiveData<String> = _saveUserGoalsResponseErrorLiveData

    fun getResetUserGoalsResponseLiveData(): LiveData<UserGoals> = _resetUserGoalsResponseLiveData

    fun getResetUserGoalsResponseErrorLiveData(): LiveData<String> = _resetUserGoalsResponseErrorLiveData

    /**
     * A complete profile is also stored locally, where the paywall choice reads it. A missing
     * profile comes back as 404 and is posted as an error.
     */
    fun getUserProfile(token: String, context: Context) {
        // Retrofit runs the callback after the response, and every post goes through postValue, so
        // it can be called from any thread.
        UserServiceProvider().getUserService().getUserProfile("Bearer $token").enqueue(object : Callback<UserProfile> {
            override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                val profile = response.body()
                if (response.isSuccessful && profile != null) {
                    // Only a complete profile is stored locally. An incomplete one is still posted
                    // to observers.
                    if (profile.isComplete()) {
                        Preferences.saveUserProfileLocally(context, profile)
                    }
                    _userProfileResponse.postValue(profile)
                } else {
                    // A 404 for a missing profile, any other non-2xx status and an empty body all
                    // end here.
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                _userProfileErrorResponse.postValue("Error trying to fetch user profile!")
            }
        })
    }

    /**
     * The profile is sent with today's date; the saved profile the server returns replaces the
     * local copy.
     */
    fun saveUserProfile(token: String, userProfile: UserProfile, context: Context) {
        // The old save error is cleared before the request starts, so a previous failure does not
        // show during the new attempt.
        _postUserProfileErrorResponse.postValue(null)
        // The profile is wrapped with today's date from the device clock in the server format.
        val body = UserProfileBody(Utils.getLongDateInServerFormat(System.currentTimeMillis()), userProfile)
        UserServiceProvider().getUserService().saveUserProfile("Bearer $token", body).enqueue(object : Callback<UserProfile> {
            override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                val profile = response.body()
                if (response.isSuccessful && profile != null) {
                    // Unlike a fetch, a saved profile is stored locally whether or not it is
                    // complete.
                    Preferences.saveUserProfileLocally(context, profile)
                    _postUserProfileResponse.postValue(profile)
                } else {
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                _postUserProfileErrorResponse.postValue("Error trying to save user profile!")
            }
        })
    }

    /**
     * Clears the last save result and error, so a screen observing again does not see them.
     */
    fun clearPostResponse() {
        // postValue sends null to observers even though the declared type is not nullable, so
        // observers of these LiveData must handle null.
        _postUserProfileResponse.postValue(null)
        _postUserProfileErrorResponse.postValue(null)
    }

    /**
     * The user info result has no local copy. Only the LiveData keeps it.
     */
    fun getUserInfo(token: String) {
        UserServiceProvider().getUserService().getUserInfo("Bearer $token").enqueue(object : Callback<UserInfoResult> {
            override fun onResponse(call: Call<UserInfoResult>, response: Response<UserInfoResult>) {
                if (response.isSuccessful && response.body() != null) {
                    _userInfoResponse.postValue(response.body())
                } else {
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<UserInfoResult>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                _userInfoResponseError.postValue("Error trying to fetch user info!")
            }
        })
    }

    fun deleteUserAccount(token: String) {
        UserServiceProvider().getUserService().deleteUserAccount("Bearer $token").enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Any 2xx status counts as deleted. The reply has no body to check.
                if (response.isSuccessful) {
                    _deleteUserAccountLiveData.postValue(true)
                } else {
                    onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                // Failure is flagged with true, not a message, so observers only learn that it
                // failed.
                _deleteUserAccountErrorLiveData.postValue(true)
            }
        })
    }

    /**
     * Goals fetch, save and reset build their callbacks from goalsCallback, each with its own
     * target LiveData and message.
     */
    fun getUserGoals(token: String) {
        UserServiceProvider().getUserService().getUserGoals("Bearer $token")
            .enqueue(goalsCallback(_userGoalsResponseLiveData, _userGoalsResponseErrorLiveData, "Error trying to fetch user goals!"))
    }

    fun saveUserGoals(token: String, userGoalsUpdated: UserGoalsUpdated) {
        UserServiceProvider().getUserService().postUserGoals("Bearer $token", userGoalsUpdated)
            .enqueue(goalsCallback(_saveUserGoalsResponseLiveData, _saveUserGoalsResponseErrorLiveData, "Error trying to save user goals!"))
    }

    /**
     * date is yyyyMMdd; manual goals from that day on are dropped.
     */
    fun resetUserGoals(token: String, date: Long) {
        // The date goes to the server as a number with its digits in yyyyMMdd order.
        UserServiceProvider().getUserService().resetUserGoals("Bearer $token", date)
            .enqueue(goalsCallback(_resetUserGoalsResponseLiveData, _resetUserGoalsResponseErrorLiveData, "Error trying to reset user goals!"))
    }

    /**
     * Each call gets a new callback bound to the given pair, so running goals requests at the same
     * time do not cross results.
     */
    private fun goalsCallback(
        result: MutableLiveData<UserGoals>,
        error: MutableLiveData<String>,
        message: String
    ) = object : Callback<UserGoals> {
        override fun onResponse(call: Call<UserGoals>, response: Response<UserGoals>) {
            if (response.isSuccessful && response.body() != null) {
                result.postValue(response.body())
            } else {
                // A 2xx reply without a body is reported with this call's error message, just like
                // a transport failure.
                onFailure(call, RuntimeException("Invalid Response in onResponse!"))
            }
        }

        override fun onFailure(call: Call<UserGoals>, t: Throwable) {
            Log.e(tag, t.localizedMessage ?: "")
            error.postValue(message)
        }
    }

    /**
     * Drops every push token of the user (account deletion); only logged.
     */
    fun unregisterFCMToken(token: String) {
        // The token sent here is the user's access token. No push token is included in the
        // request.
        FirebaseMessagingServiceProvider().fcmService.unregisterToken("Bearer $token")
            .enqueue(fcmCallback("unregisterFCMToken"))
    }

    /**
     * Detaches this device's push token from the user (logout); only logged.
     */
    fun removeFCMTokenFromUserId(token: String, fcmTokenBody: FCMTokenBody) {
        // The body names the device token the call acts on. The outcome is only logged.
        FirebaseMessagingServiceProvider().fcmService.updateToken("Bearer $token", fcmTokenBody)
            .enqueue(fcmCallback("removeFCMTokenFromUserId"))
    }

    /**
     * The name appears in each log line, so the two token calls can be told apart in the log.
     */
    private fun fcmCallback(name: String) = object : Callback<FCMTokenResponseBody> {
        override fun onResponse(call: Call<FCMTokenResponseBody>, response: Response<FCMTokenResponseBody>) {
            Log.d(tag, "$name: ${response.code()}")
        }

        override fun onFailure(call: Call<FCMTokenResponseBody>, t: Throwable) {
            Log.e(tag, t.localizedMessage ?: "")
        }
    }

    /**
     * The server answers with the image URL as plain text.
     */
    fun uploadUserProfileImage(body: MultipartBody, token: String) {
        // The old upload error is cleared first, so observers do not show it again while the new
        // upload runs.
        _userProfileImageUploadErrorLiveData.postValue(null)
        ImageUploadServiceProvider().imageUploadService.uploadUserProfileImage("Bearer $token", body)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // An empty body counts as a failure, so observers of the result LiveData only
                    // receive a non-empty URL string.
                    if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                        _userProfileImageUploadResponseLiveData.postValue(response.body())
                    } else {
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    // The posted message is fixed, and the underlying cause goes only to the log.
                    _userProfileImageUploadErrorLiveData.postValue("Error trying to upload the image!")
                }
            })
    }
}
