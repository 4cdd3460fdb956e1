/*
 * Sends a complete UserProfile together with the loggedDate it applies to.
 */
package com.caltabex.hint.user.server.model

class UserProfileBody {
    val loggedDate: Long
    val userProfile: UserProfile

    constructor(loggedDate: Long, userProfile: UserProfile) {
        this.loggedDate = loggedDate
        this.userProfile = userProfile
    }
}
