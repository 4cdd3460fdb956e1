/*
 * Wraps a nullable Data holding the sections. A non-null body can still carry null data.
 */
package com.caltabex.hint.questionnaire.server.model

class QuestionnaireResponse(
    val data: Data?
){

    data class Data(
        val id: Int?,
        val location: String?,
        val description: String?,
        val sections: List<Section>?
    )
}
