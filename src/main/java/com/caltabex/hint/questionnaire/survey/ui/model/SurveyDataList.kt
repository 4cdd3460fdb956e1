/*
 * Holds a survey's list of questions together with an optional title and subtitle.
 */
package com.caltabex.hint.questionnaire.survey.ui.model

import com.caltabex.hint.questionnaire.ui.model.QuestionModel

import java.util.ArrayList

class SurveyDataList(
    val questions: ArrayList<QuestionModel>,
    val title: String?,
    val subTitle: String?
)
