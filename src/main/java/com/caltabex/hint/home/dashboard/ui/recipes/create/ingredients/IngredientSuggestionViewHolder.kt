/*
 * Displays one ingredient suggestion row in a RecyclerView and forwards taps on it to an optional
 * listener. The row's layout resource id also serves as its view type, exposed as type for the
 * adapter.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer

class IngredientSuggestionViewHolder(
    parent: ViewGroup,
    private val listener: IngredientSuggestionClickedListener?
): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    private var ingredient: IngredientSuggestionUiModel? = null

    fun bind(ingredientSuggestionUiModel: IngredientSuggestionUiModel) {
        itemView.findViewById<TextView>(R.id.ingredient_name_label).text = ingredientSuggestionUiModel.name
        this.ingredient = ingredientSuggestionUiModel
        // Replaced on every bind, so a recycled row reports the suggestion it currently shows.
        itemView.setOnClickListener {
            listener?.ingredientClicked(ingredientSuggestionUiModel)
        }
    }

    companion object {

        private val layout = R.layout.suggestions_item_ingredient_layout

        @JvmField
        val type: Int = layout
    }

    /**
     * Lets the Kotlin Android extensions find views within this row.
     */
    override val containerView: View
        get() = itemView
}
