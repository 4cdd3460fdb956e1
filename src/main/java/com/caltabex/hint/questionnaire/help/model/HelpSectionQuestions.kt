/*
 * Converts a server questionnaire section into help entries, one per non-null question, each
 * starting collapsed with its option values joined into one answer string.
 */
package com.caltabex.hint.questionnaire.help.model

import com.caltabex.hint.questionnaire.server.model.Section

class HelpSectionQuestions(
    val questions: List<HelpQuestion>
) {

    companion object {
        fun build(section: Section): HelpSectionQuestions {
            val answers = mutableListOf<HelpQuestion>()
            section.questions?.forEach { question ->
                question?.let {
                    var answersString = StringBuilder()
                    // Bullets apply when the type is "bullet" in any letter case or the options
                    // allow multiple choice; e.g. values A and B give "● A\n● B\n", otherwise
                    // "A\nB\n".
                    val bullet =
                        "bullet".equals(it.type, true) || true == it.options?.multi
                    it.options?.values
                        ?.mapNotNull { option -> option }
                        ?.forEach { option ->
                            val bulletString = if (bullet) "● " else ""
                            answersString.append(bulletString)
                                .append(option.value ?: "")
                                .append("\n")
                        }
                    // A question without options still yields an entry with empty answers, and a
                    // null title becomes an empty string.
                    answers.add(
                        HelpQuestion(
                            question = it.title ?: "",
                            answers = answersString.toString(),
                            expanded = false
                        )
                    )
                }
            }
            return HelpSectionQuestions(questions = answers)
        }
    }
}
