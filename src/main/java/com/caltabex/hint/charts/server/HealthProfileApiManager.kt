/*
 * Holds a health profile and an error message in MutableLiveData and exposes each read-only; a
 * profile request clears the error first, then posts a default HealthProfileData.
 */
package com.caltabex.hint.charts.server

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.charts.ui.model.HealthProfileData

class HealthProfileApiManager {
   private val tag = HealthProfileApiManager::class.java.simpleName

   private val healthProfileResponse = MutableLiveData<HealthProfileData>()

   private val errorMessage = MutableLiveData<String?>()

   val healthProfileResponseLiveData: LiveData<HealthProfileData> = healthProfileResponse

   val errorLiveData: LiveData<String?> = errorMessage

   fun getUserHealthProfile(token: String) {
      // postValue hands both values to the main thread, so callers may run on any thread.
      errorMessage.postValue(null)
      healthProfileResponse.postValue(HealthProfileData())
   }
}
