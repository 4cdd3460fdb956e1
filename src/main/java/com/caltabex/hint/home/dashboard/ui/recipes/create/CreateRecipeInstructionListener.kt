/*
 * Callbacks that an instruction row uses to ask for deletion or editing.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

interface CreateRecipeInstructionListener {
    fun deleteInstruction(instruction: Instruction)
    fun editInstruction(instruction: Instruction)
}
