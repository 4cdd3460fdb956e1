/*
 * Builds the dos-and-don'ts rows for a plan day as one flat list. Each non-empty section gets a
 * header, followed by one row per entry; the dos come before the don'ts. Header text is read from
 * string resources through Hint.applicationContext, and each row gets the dos or don'ts icon.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.DosAndDontsData

class PlanDosDontsDataList(val items: List<IPlanDayInfoItem>) {
    companion object {
        fun build(dosAndDontsData: DosAndDontsData?): PlanDosDontsDataList {
            val itemList = mutableListOf<IPlanDayInfoItem>()
            // A null DosAndDontsData, or a null or empty list, adds neither header nor rows, so
            // fully empty input yields an empty item list.
            dosAndDontsData?.dos?.takeIf { it.isNotEmpty() }?.let { dosList ->
                itemList.add(PlanDayInfoHeader(Hint.applicationContext.getString(R.string.dos)))
                dosList.forEach { data ->
                    itemList.add(PlanDayInfoDosDontsItem(R.drawable.ic_dos, data))
                }
            }
            dosAndDontsData?.donts?.takeIf { it.isNotEmpty() }?.let { dontsList ->
                itemList.add(PlanDayInfoHeader(Hint.applicationContext.getString(R.string.donts)))
                dontsList.forEach { data ->
                    itemList.add(PlanDayInfoDosDontsItem(R.drawable.ic_donts, data))
                }
            }
            return PlanDosDontsDataList(itemList)
        }
    }
}
