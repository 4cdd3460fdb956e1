/*
 * Lists three answer data kinds: text, floating-point and integer.
 */
package com.caltabex.hint.questionnaire.server.model

enum class AnswerDataType {
    STRING,
    DOUBLE,
    INT
}
