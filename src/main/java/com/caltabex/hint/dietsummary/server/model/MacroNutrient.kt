/*
 * Pairs a macronutrient's current amount with its goal; either may be null.
 */
package com.caltabex.hint.dietsummary.server.model

class MacroNutrient(
    val current: Float?,
    val goal: Float?) {
}
