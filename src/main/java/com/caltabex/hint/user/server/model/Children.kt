/*
 * Wraps an optional MacroNutrients, one level of the nested goals tree.
 */
package com.caltabex.hint.user.server.model

class Children {
    val macroNutrients: MacroNutrients?

    constructor(macroNutrients: MacroNutrients?) {
        this.macroNutrients = macroNutrients
    }
}
