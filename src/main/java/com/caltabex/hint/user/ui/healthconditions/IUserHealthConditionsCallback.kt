/*
 * Receives the final list of selected health-condition keys when the picker sheet is dismissed.
 */
package com.caltabex.hint.user.ui.healthconditions

interface IUserHealthConditionsCallback {
    fun onHealthConditionsSelected(selectedHealthConditions: List<String>)
}
