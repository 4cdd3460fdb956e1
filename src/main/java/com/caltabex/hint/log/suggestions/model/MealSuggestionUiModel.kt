package com.caltabex.hint.log.suggestions.model

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.log.suggestions.ISuggestionItem

class MealSuggestionUiModel(
    val title: String,
    val details: String,
    val imageUrl: String,
    val mealId: Long
) : ISuggestionItem {
    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Throws if other is another type. This relies on being called only after
        // areItemsSame matched a MealSuggestionUiModel.
        other as MealSuggestionUiModel
        return other.title == title &&
                other.details == details &&
                other.imageUrl == imageUrl
    }

    override fun areItemsSame(other: IDiffCompare): Boolean {
        // mealId is the identity, which is why it is left out of the content comparison.
        return other is MealSuggestionUiModel && other.mealId == mealId
    }
}
