/*
 * Turns each question in the list into a pager page, picking the fragment class from the
 * question's type. FragmentStateAdapter asks for a fragment per position as pages are needed, and
 * the page count is the list size.
 */
package com.caltabex.hint.questionnaire.survey.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.caltabex.hint.questionnaire.survey.ui.fragments.SurveyChoiceTypeFragment
import com.caltabex.hint.questionnaire.survey.ui.fragments.SurveyFreeInputTypeFragment
import com.caltabex.hint.questionnaire.survey.ui.fragments.SurveyPickerTypeFragment
import com.caltabex.hint.questionnaire.ui.model.QuestionModel
import com.caltabex.hint.questionnaire.ui.model.QuestionType

import java.util.ArrayList

/**
 * The adapter for Survey Page
 */
class SurveyAdapter(surveyActivity: FragmentActivity, private val questionnaireResponses: ArrayList<QuestionModel>) : FragmentStateAdapter(surveyActivity) {

    override fun getItemCount() = questionnaireResponses.size

    override fun createFragment(position: Int): Fragment {
        // Both failures throw: a type outside the four handled ones, or a position outside 0 until
        // size, for which getQuestion gives null.
        return getQuestion(position)?.let { question ->
            when (question.questionType) {
                QuestionType.INPUT_TEXT -> SurveyFreeInputTypeFragment.newInstance(question)
                QuestionType.PICKER -> SurveyPickerTypeFragment.newInstance(question)
                // Single and multiple choice share one fragment class.
                QuestionType.SINGLE_CHOICE, QuestionType.MULTI_CHOICE -> SurveyChoiceTypeFragment.newInstance(question)
                else -> throw RuntimeException("Questionnaire - Unknown Question type?")
            }
        } ?: throw RuntimeException("Invalid Position: " + position)
    }

    private fun getQuestion(position: Int): QuestionModel? {
        // E.g. with 3 questions, positions 0 to 2 return a question, while -1 or 3 return null.
        return if (position >= 0 && position < questionnaireResponses.size) {
            questionnaireResponses[position]
        } else {
            null
        }
    }
}
