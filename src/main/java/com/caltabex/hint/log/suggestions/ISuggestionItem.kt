/*
 * Marker type for suggestion list items that adds no members to IDiffCompare.
 */
package com.caltabex.hint.log.suggestions

import com.caltabex.hint.common.ui.IDiffCompare

interface ISuggestionItem : IDiffCompare {
}
