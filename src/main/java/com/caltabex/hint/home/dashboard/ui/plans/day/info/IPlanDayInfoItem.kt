/*
 * Common type for plan-day info list items; it extends IDiffCompare and adds no members.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import com.caltabex.hint.common.ui.IDiffCompare

interface IPlanDayInfoItem : IDiffCompare {
}
