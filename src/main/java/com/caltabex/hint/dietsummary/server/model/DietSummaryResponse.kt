/*
 * Holds the parsed summary: macronutrients keyed by string, plus vitamin, mineral and fatty-acid
 * lists, any of which may be null.
 */
package com.caltabex.hint.dietsummary.server.model

import java.util.HashMap

class DietSummaryResponse(
    val macroNutrients: HashMap<String, MacroNutrient>?,
    val vitamins: List<Nutrient>?,
    val minerals: List<Nutrient>?,
    val fattyAcids: List<Nutrient>?) {
}
