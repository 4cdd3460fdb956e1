/*
 * Fetches help questions for a fixed location through the survey API manager and reshapes its
 * response into a flat list where each section's header is followed by its questions; errors pass
 * through unchanged as a separate stream.
 */
package com.caltabex.hint.questionnaire.help.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.questionnaire.help.model.HelpSectionHeader
import com.caltabex.hint.questionnaire.help.model.HelpSectionQuestions
import com.caltabex.hint.questionnaire.server.SurveyApiManager

class HelpQuestionsViewModel : ViewModel() {
    private val locationId = 2
    private val surveyApiManager = SurveyApiManager()
    val questionsLiveData: LiveData<List<IHelpItem>> =
        Transformations.map(surveyApiManager.surveyResponseLiveData) { response ->
            val list = mutableListOf<IHelpItem>()
            // A null response or missing sections gives an empty list, and null sections are
            // skipped.
            response?.data?.sections
                ?.mapNotNull { it }
                ?.forEach {
                    list.add(HelpSectionHeader(it.sectionName ?: ""))
                    list.addAll(HelpSectionQuestions.build(it).questions)
                }
            return@map list
        }
    val questionsFetchErrorLiveData: LiveData<String> =
        Transformations.map(surveyApiManager.errorLiveData) { it }

    fun getHelpQuestions(token: String) {
        // The raw token is sent with a "Bearer " prefix.
        surveyApiManager.getQuestionsForLocation("Bearer $token", locationId)
    }
}
