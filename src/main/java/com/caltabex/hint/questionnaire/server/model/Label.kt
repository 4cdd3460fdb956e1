/*
 * Holds a label text with min and max bounds and an optional next section id.
 */
package com.caltabex.hint.questionnaire.server.model

class Label(
    val label: String?,
    val maxValue: String?,
    val minValue: String?,
    val nextSectionId: Int?
)
