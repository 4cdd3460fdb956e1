/*
 * Dashboard item that carries three goal texts, an optional message and an optional image URL. Its
 * diff checks treat any two summaries as the same item.
 */
package com.caltabex.hint.home.dashboard.ui.postOnboard

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class PostOnboardSummarySection(
    val calorieIntakeGoal: String,
    val activityGoal: String,
    val waterGoal: String,
    val message: String?,
    val imageUrl: String?

): IDashboardItem {
    /**
     * Any other PostOnboardSummarySection counts as the same item, so a change is diffed as a
     * content update of that single row.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PostOnboardSummarySection
    }

    /**
     * Contents compare equal when the goals, message and image all match.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean {
        return other is PostOnboardSummarySection &&
            calorieIntakeGoal == other.calorieIntakeGoal &&
            activityGoal == other.activityGoal &&
            waterGoal == other.waterGoal &&
            message == other.message &&
            imageUrl == other.imageUrl
    }

}
