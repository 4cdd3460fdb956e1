/*
 * One questionnaire item with its section, order, display text and answer options. Every field is
 * nullable, so readers must check for null.
 */
package com.caltabex.hint.questionnaire.server.model

class Question(
    val id: Int?,
    val options: Options?,
    val order: Int?,
    val required: Boolean?,
    val dataType: String?,
    val type: String?,
    val sectionId: Int?,
    val subTitle: String?,
    val title: String?,
    val userAnswerResponses: List<Any>?
)
