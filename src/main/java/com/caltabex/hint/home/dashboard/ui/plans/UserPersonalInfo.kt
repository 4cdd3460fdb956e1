/*
 * Holds an optional email and phone number, both fixed at construction.
 */
package com.caltabex.hint.home.dashboard.ui.plans

class UserPersonalInfo(
    email: String?,
    phonenumber: String?
) {
    val emailId: String?
    val phoneNumber: String?

    init {
        this.emailId = email
        this.phoneNumber = phonenumber
    }
}
