/*
 * Mutable holder of one recipe step's number, title and description.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

data class Instruction(var serialNumber: Int, var title: String, var description: String)
