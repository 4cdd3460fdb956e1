/*
 * Holds three non-null percentages for protein, carbs and fat. No constructor check ties them
 * together, so any sum is accepted as given.
 */
package com.caltabex.hint.user.server.model

class MacroDistribution {
    val proteinPercentage: Double
    val carbsPercentage: Double
    val fatPercentage: Double

    constructor(proteinPercentage: Double, carbsPercentage: Double, fatPercentage: Double) {
        this.proteinPercentage = proteinPercentage
        this.carbsPercentage = carbsPercentage
        this.fatPercentage = fatPercentage
    }
}
