/*
 * UI kinds a question can take; `buildQuestionModel` produces all except `DROP_DOWN`.
 */
package com.caltabex.hint.questionnaire.ui.model

enum class QuestionType {
    SINGLE_CHOICE,
    MULTI_CHOICE,
    PICKER,
    INPUT_TEXT,
    DROP_DOWN
}
