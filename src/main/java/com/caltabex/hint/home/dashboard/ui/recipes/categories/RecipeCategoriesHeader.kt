/*
 * Represents one header row in the recipe categories list; headerName gives its identity for
 * diffing, and description plus title are its compared content.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import com.caltabex.hint.common.ui.IDiffCompare

class RecipeCategoriesHeader(
    val headerName: String,
    val headerDescription: String,
    val title: String
) : IRecipeCategoriesListItem {
    override fun areItemsSame(other: IDiffCompare): Boolean =
        other is RecipeCategoriesHeader && headerName == other.headerName

    /**
     * The cast is unchecked, so this expects to be called only after areItemsSame returned true
     * for the same pair; any other type throws ClassCastException.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean {
        val header = other as RecipeCategoriesHeader
        return headerDescription == header.headerDescription &&
                title == header.title
    }
}
