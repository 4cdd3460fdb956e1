/*
 * Describes how a question's answer is entered. Bounds, default and step are typed Any, and every
 * field is nullable.
 */
package com.caltabex.hint.questionnaire.server.model

class Options(
    val answerType: String?,
    val defaultAt: Any?,
    val increment: Any?,
    val labels: List<Label>?,
    val maxLabel: String?,
    val maxValue: Any?,
    val minLabel: String?,
    val minValue: Any?,
    val multi: Boolean?,
    val values: List<Value>?
)
