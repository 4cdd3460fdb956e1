/*
 * Request body for editing a meal summary, holding the chosen log ids. toServerBody builds it from
 * the screen's recipe models.
 */
package com.caltabex.hint.mealsummary.server.model

import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class EditMealSummary(val logIds: List<Int>?) {

    companion object {
        fun toServerBody(recipes: java.util.ArrayList<RecipeSuggestionUiModel>): EditMealSummary {

            val logIds = arrayListOf<Int>()
            recipes.forEach { recipeSuggestionUiModel ->
                val logId = recipeSuggestionUiModel.logId
                // Recipes without a log id are skipped, so the list may be empty but is never
                // null.
                if (logId != null) {
                    logIds.add(logId.toInt())
                }
            }

            return EditMealSummary(logIds)
        }
    }
}
