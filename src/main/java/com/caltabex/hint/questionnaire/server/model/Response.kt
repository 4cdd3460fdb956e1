/*
 * A single answer keyed by question id. Both fields are non-null, unlike the fetched models.
 */
package com.caltabex.hint.questionnaire.server.model

class Response (
    val questionId: Int,
    val answer: String
)
