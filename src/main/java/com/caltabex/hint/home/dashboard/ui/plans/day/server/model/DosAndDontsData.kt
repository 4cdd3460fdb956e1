/*
 * Holds optional do and don't lists and checks that some entry exists.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class DosAndDontsData(
    val donts: List<String>?,
    val dos: List<String>?
) {
    fun isValid(): Boolean {
        return !dos.isNullOrEmpty() || !donts.isNullOrEmpty()
    }
}
