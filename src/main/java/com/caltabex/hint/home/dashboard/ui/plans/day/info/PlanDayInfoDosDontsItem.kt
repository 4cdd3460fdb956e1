/*
 * A do's-and-don'ts row is identified by its text and counts as changed only when its icon
 * differs.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import androidx.annotation.DrawableRes
import com.caltabex.hint.common.ui.IDiffCompare

class PlanDayInfoDosDontsItem(
  @DrawableRes val drawableRes: Int,
  val info: String
) : IPlanDayInfoItem {
  override fun areItemsSame(other: IDiffCompare): Boolean {
    return other is PlanDayInfoDosDontsItem &&
      this.info == other.info
  }

  override fun areContentsSame(other: IDiffCompare): Boolean {
    // DiffUtil asks about contents only after areItemsTheSame returned true, so this cast holds.
    other as PlanDayInfoDosDontsItem
    return this.drawableRes == other.drawableRes
  }
}
