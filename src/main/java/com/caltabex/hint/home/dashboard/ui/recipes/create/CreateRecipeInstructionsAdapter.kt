/*
 * Feeds a list of instructions into a recycler view, one row per item, and gives each row the
 * shared listener.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class CreateRecipeInstructionsAdapter(
    private val listener: CreateRecipeInstructionListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var list: MutableList<Instruction> = mutableListOf()

    fun submitList(list: List<Instruction>?) {
        // Copies the input, so the caller's later changes aren't shown until the next submit. Null
        // clears the list, and every submit redraws all rows.
        this.list = list?.toMutableList() ?: mutableListOf<Instruction>()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CreateRecipeInstructionsViewHolder.create(parent, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates instruction holders.
        val model = list[position]
        (holder as CreateRecipeInstructionsViewHolder).bind(model)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
