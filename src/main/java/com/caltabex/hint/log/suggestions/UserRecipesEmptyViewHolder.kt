/*
 * Shows the empty state for user recipes. The layout is inflated without attaching, which leaves
 * that to RecyclerView, and type exposes the same layout id that the adapter uses as its view
 * type.
 */
package com.caltabex.hint.log.suggestions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer

class UserRecipesEmptyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(layout, parent, false)
), LayoutContainer {

    override val containerView: View?
        get() = itemView

    companion object {
        private const val layout = R.layout.suggestions_user_recipe_empty_layout
        const val type = layout
    }
}
