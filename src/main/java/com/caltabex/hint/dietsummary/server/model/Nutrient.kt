/*
 * One nutrient entry: name, current amount, goal, percentage and unit, all nullable.
 */
package com.caltabex.hint.dietsummary.server.model

class Nutrient (
    val name: String?,
    val current: Float?,
    val goal: Float?,
    val percentageValue: Float?,
    val unit: String?) {
}
