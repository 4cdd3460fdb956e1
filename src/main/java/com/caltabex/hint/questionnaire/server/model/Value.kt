/*
 * A selectable answer value. As a data class it compares by all four fields.
 */
package com.caltabex.hint.questionnaire.server.model

data class Value(
    val key: String?,
    val nextSectionId: Int?,
    val value: String?,
    val isExclusive: Boolean?
)
