/*
 * Dashboard item for the greeting header, with diff rules for list updates.
 */
package com.caltabex.hint.home.dashboard.ui.usersection

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class UserInfoSection(val userImageUrl: String?,
                      val greetingMessage: String,
                      val greetingSubtitle: String, val isFirstTimeExperience : Boolean = false) : IDashboardItem {

    /**
     * Identity rests on the greeting text alone, so a changed greeting counts as a new item.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is UserInfoSection && greetingMessage == other.greetingMessage
    }

    /**
     * Expects other to be a UserInfoSection, since the cast throws otherwise. greetingMessage is
     * skipped here because areItemsSame already matched it.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean {
        return userImageUrl == (other as UserInfoSection).userImageUrl &&
                greetingSubtitle == other.greetingSubtitle &&
                isFirstTimeExperience == other.isFirstTimeExperience
    }

}
