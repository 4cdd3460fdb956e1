/*
 * Lets the onboarding screen upload a profile image by wrapping a UserProfileApiManager and
 * passing its upload result and error streams through unchanged. A caller first builds a request
 * body with convertBitmapToMultipart, which returns null when the file's extension maps to no
 * allowed image type. Only a non-null body should then go to uploadUserProfileImage, which
 * forwards it with the user token.
 */
package com.caltabex.hint.user.ui.onboarding.viewmodel

import android.webkit.MimeTypeMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserProfile
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class OnboardingViewModel : ViewModel() {
    val userProfileApiManager = UserProfileApiManager()
    /**
     * The identity map only re-exposes the manager's LiveData, so observers see exactly the values
     * the manager posts.
     */
    val userProfileImageUploadErrorLiveData: LiveData<String> = Transformations.map(userProfileApiManager.userProfileImageUploadErrorLiveData) { it }
    val userProfileImageUploadResponseLiveData: LiveData<String> = Transformations.map(userProfileApiManager.userProfileImageUploadResponseLiveData) { it }

    var userProfile: UserProfile? = null


    fun convertBitmapToMultipart(file: File): MultipartBody? {
        val mimeType =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        // For example, photo.png resolves to image/png and passes, while photo.gif resolves to
        // image/gif and returns null.
        if (mimeType == null || !isValidMimeType(mimeType)) {
            return null
        }

        // The image goes into a single form field named image, carrying the file's own name.
        return MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", file.name,
                file.asRequestBody(mimeType.toMediaTypeOrNull()))
            .build()
    }

    fun uploadUserProfileImage(part: MultipartBody, userToken: String) {
        userProfileApiManager.uploadUserProfileImage(part, userToken)
    }

    fun isValidMimeType(type: String): Boolean {
        // The match is exact, so any type not spelled exactly as one of these three strings is
        // rejected.
        val allowedTypes: Array<String> = arrayOf("image/png", "image/jpg", "image/jpeg")
        return allowedTypes.contains(type)
    }


}
