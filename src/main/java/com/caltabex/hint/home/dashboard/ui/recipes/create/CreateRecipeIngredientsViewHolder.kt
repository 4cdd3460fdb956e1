/*
 * Builds and fills one ingredient row. It shows the name and the quantity with its unit, and
 * routes the row's edit and delete buttons to the listener with the ingredient that is currently
 * bound.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R

/**
 * The child views are looked up once here and reused across every bind of this recycled row.
 */
class CreateRecipeIngredientsViewHolder(view: View, private val listener: CreateRecipeIngredientListener?): RecyclerView.ViewHolder(view) {
    private val ingredientNameTextView: TextView = view.findViewById(R.id.ingredient_name_label)
    private val ingredientCompositionTextView: TextView = view.findViewById(R.id.ingredient_composition_label)
    private val ingredientEditButton: View = view.findViewById(R.id.edit_ingredient_button)
    private val ingredientDeleteButton: View = view.findViewById(R.id.delete_ingredient_button)

    fun bind(ingredientItem: Ingredient) {
        ingredientNameTextView.text = ingredientItem.name
        // Joins quantity and unit with a single space, so quantity 2 and unit g show as "2 g".
        ingredientCompositionTextView.text = "${ingredientItem.quantity} ${ingredientItem.unit}"

        // The handlers are replaced on every bind, so each tap reports the ingredient now shown
        // rather than one from an earlier position.
        ingredientEditButton.setOnClickListener {
            listener?.editIngredient(ingredientItem)
        }
        ingredientDeleteButton.setOnClickListener {
            listener?.deleteIngredient(ingredientItem)
        }
    }

    companion object {
        /**
         * Inflates with attachToRoot set to false, because RecyclerView attaches the row itself.
         * The parent is still passed so the layout params resolve.
         */
        fun create(
            parent: ViewGroup,
            listener: CreateRecipeIngredientListener
        ): CreateRecipeIngredientsViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.item_create_recipe_ingredient,
                    parent,
                    false
                )
            return CreateRecipeIngredientsViewHolder(view, listener)
        }
    }
}
