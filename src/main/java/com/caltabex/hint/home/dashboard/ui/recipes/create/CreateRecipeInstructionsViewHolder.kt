/*
 * Shows one recipe instruction as a list row and forwards its edit and delete taps to an optional
 * listener. The companion create inflates the row layout and builds the holder, and bind then
 * fills the labels and wires both buttons for the instruction the row currently shows.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.capitalizeFirst
import com.caltabex.hint.common.capitalizeWords

class CreateRecipeInstructionsViewHolder(
    view: View,
    private val listener: CreateRecipeInstructionListener?
) : RecyclerView.ViewHolder(view) {
    /**
     * The views are looked up once per holder, so bind can run on every recycle without searching
     * the row again.
     */
    private val instructionSerialNumberTextView: TextView = view.findViewById(R.id.instruction_serial_number)
    private val instructionTitleTextView: TextView = view.findViewById(R.id.instruction_title_label)
    private val instructionDescriptionTextView: TextView = view.findViewById(R.id.instruction_description_label)
    private val editButton: View = view.findViewById(R.id.edit_instruction_button)
    private val deleteButton: View = view.findViewById(R.id.delete_instruction_button)

    companion object {
        fun create(parent: ViewGroup, listener: CreateRecipeInstructionListener): CreateRecipeInstructionsViewHolder {
            // Passing false leaves attaching the row to the RecyclerView, while the parent still
            // supplies layout parameters.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_create_recipe_instruction, parent, false)
            return CreateRecipeInstructionsViewHolder(view, listener)
        }
    }

    fun bind(instructionItem: Instruction) {
        instructionTitleTextView.text = instructionItem.title.capitalizeWords()
        instructionDescriptionTextView.text = instructionItem.description.capitalizeFirst()
        instructionSerialNumberTextView.text = instructionItem.serialNumber.toString()

        // Both listeners are replaced on each bind, so a recycled row reports its current
        // instruction; with a null listener, taps do nothing.
        editButton.setOnClickListener { listener?.editInstruction(instructionItem) }
        deleteButton.setOnClickListener { listener?.deleteInstruction(instructionItem) }
    }
}
