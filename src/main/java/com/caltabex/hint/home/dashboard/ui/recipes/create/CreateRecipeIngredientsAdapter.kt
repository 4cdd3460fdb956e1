/*
 * Feeds a list of ingredients into a recycler view, one row per item, and hands every row the same
 * listener.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class CreateRecipeIngredientsAdapter(
    private val listener: CreateRecipeIngredientListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var list: MutableList<Ingredient> = mutableListOf()

    fun submitList(list: List<Ingredient>?) {
        // Copies the input, so later changes to the caller's list don't show until the next
        // submit. Null clears the list, and every submit redraws all rows.
        this.list = list?.toMutableList() ?: mutableListOf<Ingredient>()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CreateRecipeIngredientsViewHolder.create(parent, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ingredient holders.
        val ingredient = list[position]
        (holder as CreateRecipeIngredientsViewHolder).bind(ingredient)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
