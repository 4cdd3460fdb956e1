/*
 * Marks empty search results. Any two instances match as the same item with equal contents, so
 * resubmitting one causes no rebind.
 */
package com.caltabex.hint.log.suggestions.model

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.log.suggestions.ISuggestionItem

class EmptySearchResults : ISuggestionItem {
    override fun areContentsSame(other: IDiffCompare): Boolean {
        return true
    }

    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is EmptySearchResults
    }
}
