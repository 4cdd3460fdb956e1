/*
 * A section header whose name is both its identity and its content, so a renamed header is removed
 * and reinserted rather than updated in place.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDayInfoHeader(
  val headerName: String
) : IPlanDayInfoItem {
  override fun areItemsSame(other: IDiffCompare): Boolean {
    return other is PlanDayInfoHeader && this.headerName == other.headerName
  }

  override fun areContentsSame(other: IDiffCompare): Boolean {
    other as PlanDayInfoHeader
    return this.headerName == other.headerName
  }
}
