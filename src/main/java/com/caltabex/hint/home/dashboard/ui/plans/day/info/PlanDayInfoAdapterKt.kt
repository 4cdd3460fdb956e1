/*
 * Gives the day-info adapter its DiffUtil callback, which passes the identity and content checks
 * to each item's own areItemsSame and areContentsSame.
 */
@file:JvmName("PlanDayInfoAdapterKt")

package com.caltabex.hint.home.dashboard.ui.plans.day.info

import androidx.recyclerview.widget.DiffUtil

internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<IPlanDayInfoItem>() {
  override fun areItemsTheSame(
    oldItem: IPlanDayInfoItem,
    newItem: IPlanDayInfoItem
  ): Boolean {
    return oldItem.areItemsSame(newItem)
  }

  override fun areContentsTheSame(
    oldItem: IPlanDayInfoItem,
    newItem: IPlanDayInfoItem
  ): Boolean {
    return oldItem.areContentsSame(newItem)
  }
}
