/*
 * Holds one plan step with optional expert and contact details, and answers IDiffCompare's
 * identity and content checks.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.AssignedExpertInfo

data class UserPlanStatusItem(
  override val title: String,
  override val completed: Boolean,
  override val step: String,
  override var expertInfo: AssignedExpertInfo?,
  override var contactInfo: String?
) : IUserPlanStatusItem {
  /**
   * Identity rests on title alone, so equal titles mean same item.
   */
  override fun areItemsSame(other: IDiffCompare): Boolean {
    return other is UserPlanStatusItem && title == other.title
  }

  /**
   * Only completed is compared, so a change in step, expertInfo or contactInfo alone reads as same
   * content.
   */
  override fun areContentsSame(other: IDiffCompare): Boolean {
    return other is UserPlanStatusItem && completed == other.completed
  }
}
