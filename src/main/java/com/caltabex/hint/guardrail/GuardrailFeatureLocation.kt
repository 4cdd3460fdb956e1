/*
 * Lists the three screens where a guardrail can appear, each with a string value. title() maps
 * each screen to its localized label, which the factory inserts into free-trial headlines.
 */
package com.caltabex.hint.guardrail

import com.caltabex.hint.R
import com.caltabex.hint.common.Hint

enum class GuardrailFeatureLocation(val value: String) {
    DIET_SUMMARY("diet_summary"),
    EDIT_GOALS("edit_goals"),
    PRO_WORKOUTS("pro_workouts");

    companion object {
        fun title(obj: GuardrailFeatureLocation): String {
            return when (obj) {
                DIET_SUMMARY -> Hint.applicationContext.getString(R.string.diet_summary)
                EDIT_GOALS -> Hint.applicationContext.getString(R.string.goals_edit)
                PRO_WORKOUTS -> Hint.applicationContext.getString(R.string.pro_workouts)
            }
        }
    }
}
