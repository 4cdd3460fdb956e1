/*
 * Request body for postUserResponses. The location and section ids default to 0 when omitted.
 */
package com.caltabex.hint.questionnaire.server.model

class PostUserResponses (
    val questionAnswers: ArrayList<Response>,
    val locationId: Int = 0,
    val sectionId: Int = 0
)
