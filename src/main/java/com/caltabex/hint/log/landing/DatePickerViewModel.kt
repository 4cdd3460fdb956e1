/*
 * Holds the date the user picked, as epoch milliseconds, in LiveData that starts at the creation
 * time. setChosenDate uses postValue, so it can be called from any thread, and observers get the
 * value later on the main thread.
 */
package com.caltabex.hint.log.landing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.Date

class DatePickerViewModel : ViewModel() {
    private val chosenDateInMsLiveData = MutableLiveData<Long>(Date().time)

    val chosenDateLiveData: LiveData<Long>
        get() = chosenDateInMsLiveData

    fun setChosenDate(chosenDateInMs: Long) {
        chosenDateInMsLiveData.postValue(chosenDateInMs)
    }
}
