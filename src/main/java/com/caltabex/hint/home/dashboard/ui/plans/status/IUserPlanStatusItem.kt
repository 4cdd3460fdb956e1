/*
 * One row of the plan-status timeline: a step code, its display title, whether it is completed,
 * and optional expert and contact details.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.AssignedExpertInfo

interface IUserPlanStatusItem : IDiffCompare {
    var expertInfo: AssignedExpertInfo?
    val step: String
    val title: String
    val completed: Boolean
    var contactInfo: String?
}
