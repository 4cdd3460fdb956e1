/*
 * Nutrient, calorie and size figures for a food, each a nullable Double, used by detail and log
 * responses.
 */
package com.caltabex.hint.log.server.model

/**
 * Any field may be null when data is missing, so readers must choose a default before doing
 * arithmetic, e.g. treating a null totalCalories as 0.0 or skipping it.
 */
class NutritionInfo(val calcium: Double?,
                    val carbohydrates: Double?,
                    val cholesterol: Double?,
                    val fat: Double?,
                    val iron: Double?,
                    val potassium: Double?,
                    val protein: Double?,
                    val sodium: Double?,
                    val sugar: Double?,
                    val tmufa: Double?,
                    val totalCalories: Double?,
                    val totalCaloriesFromCarbs: Double?,
                    val totalCaloriesFromFat: Double?,
                    val totalCaloriesFromProtein: Double?,
                    val totalFiber: Double?,
                    val totalQuantity: Double?,
                    val size: Double?,
                    val tpufa: Double?,
                    val tsfa: Double?,
                    val vitaminA: Double?,
                    val vitaminB: Double?,
                    val vitaminC: Double?,
                    val vitaminD: Double?)
