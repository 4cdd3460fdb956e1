/*
 * Exposes loading and saving of a user profile to the UI by forwarding requests to a
 * UserProfileApiManager it owns and re-publishing that manager's LiveData. Callers invoke
 * getUserProfile or saveUserProfile, then observe the matching response and error streams; only
 * the loaded profile is converted, into a UserProfileInfo.
 */
package com.caltabex.hint.user.ui.model

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserProfile

class UserProfileViewModel : ViewModel() {

    val userProfileApiManager = UserProfileApiManager()

    /**
     * Kept in the ViewModel so the value survives configuration changes that recreate the UI.
     */
    var imageUri: Uri? = null

    fun getUserProfile(token: String, context: Context) {
        userProfileApiManager.getUserProfile(token, context)
    }

    fun saveUserProfile(userToken: String, userProfile: UserProfile, context: Context) {
        userProfileApiManager.saveUserProfile(userToken, userProfile, context)
    }

    val postUserProfileResponse: LiveData<UserProfile> = Transformations.map(userProfileApiManager.postUserProfileResponse) { it }

    val postUserProfileErrorResponse: LiveData<String> = Transformations.map(userProfileApiManager.postUserProfileErrorResponse) { it }

    /**
     * A response with a non-empty error or reason yields null, just like no response at all, so
     * observers cannot tell those cases apart; any other response becomes a UserProfileInfo.
     */
    val userProfileResponse: LiveData<UserProfileInfo?> =  Transformations.map(userProfileApiManager.userProfileResponse) {
        when {
            it == null -> null
            it.error.isNullOrEmpty().not() || it.reason.isNullOrEmpty().not() -> null
            else -> UserProfileInfo.build(it)
        }
    }

    val userProfileErrorResponse: LiveData<String> =  Transformations.map(userProfileApiManager.userProfileErrorResponse) { it }

    fun clearPostResponse() {
        userProfileApiManager.clearPostResponse()
    }

    val userProfileErrorLiveData = MutableLiveData<String>()


}
