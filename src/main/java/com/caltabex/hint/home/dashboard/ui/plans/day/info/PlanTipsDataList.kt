/*
 * Wraps each tip string in a PlanDayInfoTipsItem, keeping order; a null tip list gives an empty
 * PlanTipsDataList.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

class PlanTipsDataList(val items: List<IPlanDayInfoItem>) {
    companion object {
        fun build(planTips: List<String>?): PlanTipsDataList {
            return PlanTipsDataList(buildList {
                planTips?.forEach { tip: String ->
                    add(PlanDayInfoTipsItem(tip))
                }
            })
        }
    }
}
