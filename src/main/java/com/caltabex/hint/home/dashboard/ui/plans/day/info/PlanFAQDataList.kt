/*
 * Turns FAQ data into HelpQuestion rows in source order, one per non-null entry; null data gives
 * an empty list.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.FAQData
import com.caltabex.hint.questionnaire.help.model.HelpQuestion

class PlanFAQDataList(val items: List<IPlanDayInfoItem>) {
    companion object {
        fun build(faqData: FAQData?): PlanFAQDataList {
            return PlanFAQDataList(buildList {
                // Null entries are dropped instead of becoming blank questions.
                faqData?.filterNotNull()?.forEach { faq ->
                    add(HelpQuestion(faq.question, faq.answer, true))
                }
            })
        }
    }
}
