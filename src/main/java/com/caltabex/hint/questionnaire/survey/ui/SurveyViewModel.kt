/*
 * Loads a survey, tracks which question the user is on and collects their answers to post back.
 * getSurveyQuestionnaire starts a fetch through SurveyApiManager. The mapping on its question data
 * flattens the sections into one ordered list and stores the location and section ids.
 * setCurrentQuestion returns progress as a percentage, setResponse stores answers by question id,
 * and postUserResponses sends them with the stored ids. Posting before any questions have arrived
 * sends ids of 1 and 1.
 */
package com.caltabex.hint.questionnaire.survey.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.questionnaire.server.SurveyApiManager
import com.caltabex.hint.questionnaire.server.model.PostUserResponses
import com.caltabex.hint.questionnaire.server.model.QuestionnaireResponse
import com.caltabex.hint.questionnaire.server.model.Response
import com.caltabex.hint.questionnaire.survey.ui.model.SurveyDataList
import com.caltabex.hint.questionnaire.ui.model.QuestionModel

class SurveyViewModel : ViewModel() {

	private val surveyApiManager = SurveyApiManager()

	val surveyQuestionsLiveData: LiveData<SurveyDataList?>

	val postUserResponsesLiveData: LiveData<Boolean?>

	val surveyFetchErrorLiveData: LiveData<String>

	fun getCurrentQuestion(): QuestionModel? {
		return currentQuestion
	}

	private var locationId = 1

	private var sectionId = 1

	private var currentQuestion: QuestionModel? = null

	/**
	 * Answers keyed by question id; a later setResponse for the same id replaces the earlier list.
	 */
	private val userResponses = HashMap<Int, List<Any>>()

	init {
		postUserResponsesLiveData =
			Transformations.map(surveyApiManager.postResponseLiveData) { readyToNominate: Boolean? -> readyToNominate }

		surveyQuestionsLiveData =
			Transformations.map(surveyApiManager.surveyResponseLiveData) { responses: QuestionnaireResponse? ->
                val list: ArrayList<QuestionModel> = ArrayList()

                // Null sections and null questions are skipped, so the list follows section order
                // and then question order within each section.
                responses!!.data?.sections?.filterNotNull()?.forEach { section ->
					section.questions?.filterNotNull()?.forEach { question ->
                            list.add(QuestionModel.buildQuestionModel(section, question))
						}
				}

				// Both ids fall back to 1 when the data or its id is missing, and are sent back
				// with the answers. The section id is that of the survey's first section.
				locationId = responses.data?.id ?: 1
				sectionId = responses.data?.sections?.filterNotNull()?.firstOrNull()?.id ?: 1
				val sanitizedList = ArrayList<QuestionModel>()
				sanitizedList.clear()
				sanitizedList.addAll(list)
				SurveyDataList(list, responses.data?.location, responses.data?.description)
			}

		surveyFetchErrorLiveData = Transformations.map(surveyApiManager.errorLiveData) { error: String? -> error }
	}

	fun setCurrentQuestion(questionModel: QuestionModel?): Int {
		currentQuestion = questionModel
		return percentComplete
	}

	fun setCurrentQuestion(position: Int): Int {
		// A missing question list leaves the current question null; otherwise position must be a
		// valid index into the list.
		val questionModel = surveyQuestionsLiveData.value?.questions?.get(position)
		return setCurrentQuestion(questionModel)
	}

	fun getSurveyQuestionnaire(token: String, location: Int) {
        val auth = "Bearer $token"
        surveyApiManager.getQuestionsForLocation(auth, location)
	}

	fun getCurrentQuestionsResponses(): java.util.ArrayList<String> {
		// Gives the stored answers of the current question as strings, or an empty list when there
		// is no current question or no answer for it.
		currentQuestion?.let {
			return translateToStringArray(it.questionId)
		}
		return java.util.ArrayList<String>()
    }

	fun setResponse(questionId: Int, result: java.util.ArrayList<Any>) {
		userResponses[questionId] = result
	}

	private fun translateToStringArray(questionId: Int): java.util.ArrayList<String> {
		val list = ArrayList<String>()
		userResponses[questionId]?.forEach { list.add(it.toString()) }
		return list
	}

	private val percentComplete: Int
		get() {
			val questions = surveyQuestionsLiveData.value?.questions
			val thisQuestionIndex = questions?.indexOf(currentQuestion)
			if (questions != null && thisQuestionIndex != null && thisQuestionIndex > 0) {
				// For example, with 5 questions and the current one at index 2, this gives 200 / 4
				// = 50, and the last question gives 100. The first question or one not in the list
				// gives 0, so a single-question list never divides by zero.
				return (thisQuestionIndex * 100) / (questions.size - 1).toInt()
			}
			return 0
	}

	fun postUserResponses(token: String) {
        val auth = "Bearer $token"
		surveyApiManager.postUserResponses(
            auth,
			PostUserResponses(buildUserResponse(userResponses), locationId, sectionId)
		)

	}

	private fun buildUserResponse(userResponses: HashMap<Int, List<Any>>): ArrayList<Response> {
		if (userResponses.isEmpty())
			return ArrayList()
		val list = ArrayList<Response>()
		userResponses.forEach {
			// Each answer list is sent as its toString form, for example "[a, b]".
			list.add(Response(it.key, it.value.toString()))
		}
		return list
	}
}
