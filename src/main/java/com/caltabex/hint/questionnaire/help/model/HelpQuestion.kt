/*
 * Holds one help question with its preformatted answer text and a mutable expanded flag; items
 * match on question text, and contents compare answers and question but ignore expanded.
 */
package com.caltabex.hint.questionnaire.help.model

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.info.IPlanDayInfoItem
import com.caltabex.hint.questionnaire.help.ui.IHelpItem

class HelpQuestion(
    val question: String,
    val answers: String,
    var expanded: Boolean
) : IHelpItem, IPlanDayInfoItem {
    override fun areItemsSame(other: IDiffCompare): Boolean =
        other is HelpQuestion && question == other.question


    override fun areContentsSame(other: IDiffCompare): Boolean =
        answers == (other as HelpQuestion).answers && question == other.question
}
