/*
 * Holds questionnaire state shared across screens: the server's sections, the current question and
 * section, the user's answers, and a history of visited questions. A server response, passed
 * through responsesLiveData, loads the sections and any earlier answers. After that,
 * moveToNextQuestion and moveToPreviousQuestion change the current question, and the UI reads it
 * through getCurrentQuestion. Every change goes through setCurrentQuestion, which records a
 * breadcrumb and posts progress. The answers, keyed by question id, go out through
 * postUserResponses as one string per question.
 */
package com.caltabex.hint.questionnaire.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.questionnaire.server.QuestionnaireApiManager
import com.caltabex.hint.questionnaire.server.model.PostUserResponses
import com.caltabex.hint.questionnaire.server.model.QuestionnaireResponse
import com.caltabex.hint.questionnaire.server.model.Response
import com.caltabex.hint.questionnaire.server.model.Section
import com.caltabex.hint.questionnaire.ui.model.QuestionModel
import java.util.LinkedHashMap

class QuestionnaireViewModel : ViewModel() {

    private var currentQuestion: QuestionModel? = null
    /**
     * -1 means navigation has not started; other values are section ids, not list indexes.
     */
    private var currentSegmentId = -1
    /**
     * Maps a question id to its answers, filled both from the server's earlier responses and by
     * setResponse.
     */
    private val userResponses = HashMap<Int, List<Any>>()

    private val questionnaireApiManager = QuestionnaireApiManager()
    private val originalServerQuestions = ArrayList<Section>()
    /**
     * Insertion order gives the visit order, so the last entry is the most recently reached
     * question; the value is the section id it was reached in.
     */
    private val breadCrumbs = LinkedHashMap<QuestionModel, Int>()

    val errorLiveData: LiveData<String> =
        Transformations.map(questionnaireApiManager.errorLiveData) { errorString -> errorString }
    private val mutableProgressLiveData = MutableLiveData<Int>(0)
    val progressLiveData: LiveData<Int>
        get() = mutableProgressLiveData

    /**
     * Transformations.map only runs while this LiveData has an active observer. Sections are
     * therefore loaded only if someone observes it, and each emitted response appends its sections
     * to those already held.
     */
    val responsesLiveData: LiveData<Boolean?> =
        Transformations.map(questionnaireApiManager.questionnaireResponseLiveData) { questionnaireResponse ->
            if (questionnaireResponse?.data?.sections != null) {
                originalServerQuestions.addAll(questionnaireResponse.data?.sections!!.filterNotNull())
                prePopulateAnyPreviousResponses(questionnaireResponse.data!!)
                return@map true
            }
            return@map null
        }
    val postUserResponsesLiveData: LiveData<Boolean> =
        Transformations.map(questionnaireApiManager.postResponseLiveData) { complete ->
            return@map complete
        }

    /**
     * Fills userResponses with answers the server sent back, skipping questions without an id and
     * dropping null answers.
     */
    private fun prePopulateAnyPreviousResponses(data: QuestionnaireResponse.Data) {
        if (data.sections.isNullOrEmpty()) return

        data.sections?.forEach { section ->
            if (!section?.questions.isNullOrEmpty()) {
                val questions = section!!.questions
                questions?.forEach { question ->
                    if (question?.userAnswerResponses != null && !question.userAnswerResponses.isNullOrEmpty()) {
                        question.id?.also { questionId ->
                            userResponses[questionId] = question.userAnswerResponses!!.filterNotNull()
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns false when nothing is loaded or no further question can be reached. The first call
     * jumps to the first question of the first section.
     */
    fun moveToNextQuestion(): Boolean {
        if (originalServerQuestions.isEmpty()) {
            return false
        }

        when {
            currentSegmentId == -1 -> {
                return moveToNextSegment()
            }
            // A question without options cannot branch, so navigation stays within the section and
            // falls through to the next section.
            currentQuestion?.options.isNullOrEmpty() -> {
                if (moveToNextQuestionInCurrentSegment()) {
                    return true
                } else if (moveToNextSegment()) {
                    return true
                }
            }
            else -> {

                // Among the selected options, the smallest section id found in
                // optionNextSegmentInfo becomes the branch target.
                var nextSegmentRequired = -1
                if (currentQuestion?.options != null && currentQuestion?.options != null) {
                    var answerIndex = 0
                    currentQuestion?.options?.forEach { option ->
                        if (getCurrentQuestionsResponses().contains(option)) {
                            currentQuestion?.optionNextSegmentInfo?.also { nextSegments ->
                                if (nextSegments.isNotEmpty()) {
                                    // optionNextSegmentInfo is read by the same position as
                                    // options. For options [A, B, C] with next segments [5, null,
                                    // 3] and answers A and C, the target becomes 3.
                                    val thisSegment = nextSegments[answerIndex]
                                    if (thisSegment != null && (nextSegmentRequired == -1 || nextSegmentRequired > thisSegment)) {
                                        nextSegmentRequired = thisSegment
                                    }
                                }
                            }
                        }
                        answerIndex++
                    }
                }

                // Clearing currentQuestion makes the jump land on the first question of the target
                // section.
                if (nextSegmentRequired.toString() != "-1") {
                    currentSegmentId = nextSegmentRequired
                    currentQuestion = null
                }

                if (moveToNextQuestionInCurrentSegment()) {
                    return true
                } else if (moveToNextSegment()) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * Needs at least two visited questions, because the current one is dropped and the one before
     * it becomes current again.
     */
    fun moveToPreviousQuestion(): Boolean {
        if (originalServerQuestions.isEmpty()) {
            return false
        }

        if (breadCrumbs.isEmpty()) {
            return false
        }

        if (breadCrumbs.size == 1) {
            return false
        }

        var breadcrumbCurrentQuestion: QuestionModel? = null
        var breadcrumbCurrentSegment = -1
        currentQuestion?.let { breadCrumbs.remove(it) }

        // Walks the whole map only to keep its last entry, which is the latest remaining
        // breadcrumb.
        for (entry in breadCrumbs.entries) {
            breadcrumbCurrentQuestion = entry.key
            breadcrumbCurrentSegment = entry.value
        }

        if (breadcrumbCurrentQuestion != null) {
            currentSegmentId = breadcrumbCurrentSegment
            setCurrentQuestion(breadcrumbCurrentQuestion)
            return true
        } else {
            return false
        }

    }

    /**
     * On the first call it starts at the first section; this throws if that section has no id.
     */
    private fun moveToNextSegment(): Boolean {
        // If first go back to beginning
        if (currentSegmentId == -1) {
            currentSegmentId = originalServerQuestions[0].id!!
            currentQuestion = null
            return moveToNextQuestionInCurrentSegment()
        }

        var segmentIndex = 0
        // The return inside forEach leaves moveToNextSegment itself. Being in the last section, or
        // in a section not found, ends with false.
        originalServerQuestions.forEach { segment ->
            segmentIndex++
            if (segment.id != null && currentSegmentId == segment.id) {
                if (segmentIndex < originalServerQuestions.size) {
                    currentSegmentId = originalServerQuestions[segmentIndex].id!!
                    return moveToNextQuestionInCurrentSegment()
                }
            }
        }
        return false
    }


    /**
     * With no current question it picks the section's first question. Otherwise it finds the
     * current question by id and moves to the one after it.
     */
    private fun moveToNextQuestionInCurrentSegment(): Boolean {
        originalServerQuestions.firstOrNull { it.id == currentSegmentId }?.also { section ->
            section.questions?.also { questions ->
                var index = 0
                questions.forEach { question ->
                    index++
                    currentQuestion?.run {
                        // index has already been increased, so it points at the following
                        // question: for [q10, q11, q12] with q11 current, index 2 gives q12. For
                        // the last question, index equals size and nothing matches.
                        if (this.questionId == question?.id && index < questions.size) {
                            setCurrentQuestion(QuestionModel.buildQuestionModel(section, questions[index]!!))
                            return true
                        }
                    } ?: run {
                        setCurrentQuestion(QuestionModel.buildQuestionModel(section, questions[0]!!))
                        return true
                    }
                }
            }
        }

        // Reached when the section is missing, has no questions, or has no next question; the
        // caller may then try the next section.
        currentQuestion = null
        return false
    }

    fun getQuestionnaire(token: String, location: Int) {
        questionnaireApiManager.getQuestionsForLocation("Bearer $token", location)
    }

    /**
     * Putting a key that is already present into a LinkedHashMap keeps its original position, so a
     * revisited question does not move to the end of the history.
     */
    private fun setCurrentQuestion(questionModel: QuestionModel) {
        currentQuestion = questionModel
        breadCrumbs[questionModel] = currentSegmentId
        mutableProgressLiveData.postValue(getPercentComplete())
    }

    fun getCurrentQuestion(): QuestionModel? {
        return currentQuestion
    }

    /**
     * Answers come back as strings via toString, for example Int 7 as "7", so callers can compare
     * them with option text.
     */
    fun getCurrentQuestionsResponses(): ArrayList<String> {
        currentQuestion?.also {
            return translateToStringArray(it.questionId)
        }
        return ArrayList()
    }

    private fun translateToStringArray(questionId: Int): ArrayList<String> {
        val translation = ArrayList<String>()
        userResponses[questionId]?.forEach {
            translation.add(it.toString())
        }
        return translation
    }

    /**
     * Returns the live map itself, so later setResponse calls also change what the caller holds.
     */
    fun buildAnswersForUploading(): HashMap<Int, List<Any>> {
        return userResponses
    }

    fun setResponse(questionId: Int, result: ArrayList<Any>) {
        userResponses[questionId] = result
    }

    /**
     * Progress depends on the section only. With 5 sections and the current one at index 2, it is
     * 2 * 100 / 4 = 50. Index 0 or a missing section gives 0, and a single section never reaches
     * the division.
     */
    private fun getPercentComplete(): Int {
        val currentSegmentIndex = originalServerQuestions.indexOf(originalServerQuestions.firstOrNull {
            it.id == currentSegmentId
        })

        if (currentSegmentIndex > 0) {
            return ((currentSegmentIndex * 100) / (originalServerQuestions.size - 1))
        }

        return 0
    }

    /**
     * A null map sends no request at all.
     */
    fun postUserResponses(token: String, answers: HashMap<Int, List<Any>>?) {
        answers?.also {
            questionnaireApiManager.postUserResponses(
                "Bearer $token", PostUserResponses(buildUserResponse(answers))
            )
        }
    }

    /**
     * Each answer list becomes one string through List.toString, so [7] is sent as "[7]" and ["a",
     * "b"] as "[a, b]".
     */
    private fun buildUserResponse(userResponses: HashMap<Int, List<Any>>): ArrayList<Response> {
        val responses = ArrayList<Response>()
        if(userResponses.isEmpty()) return responses

        userResponses.keys.forEach { questionId ->
            userResponses[questionId]?.also { answersList ->
                val response = answersList.toString()
                responses.add(Response(questionId, response))
            }
        }

        return responses
    }
}
