/*
 * Groups a named section's questions with help text and an order. All fields are nullable.
 */
package com.caltabex.hint.questionnaire.server.model

class Section(
    val helpText: String?,
    val id: Int?,
    val order: Int?,
    val questions: List<Question>?,
    val sectionName: String?)
