/*
 * A tip row identified by its text; since text is its only field, a matched item never counts as
 * changed.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDayInfoTipsItem(
  val info: String
) : IPlanDayInfoItem {

  override fun areItemsSame(other: IDiffCompare): Boolean {
    return other is PlanDayInfoTipsItem &&
      this.info == other.info
  }

  override fun areContentsSame(other: IDiffCompare): Boolean {
    other as PlanDayInfoTipsItem
    return true
  }
}
