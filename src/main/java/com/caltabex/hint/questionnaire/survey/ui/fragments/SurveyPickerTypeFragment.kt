/*
 * Shows a survey question answered with a ValuePicker, stores the picked value in the
 * activity-scoped SurveyViewModel, and shows a label for the range the value falls in.
 * onViewCreated makes the question current and gives the picker its options and a callback that
 * runs updateAnswers and then updatePickerLabel. It then sets the ticker to a stored response or
 * to the default value, and calls both methods once so that the starting value is stored and
 * labelled. Both methods treat the ticker's text as the current value and do nothing while that
 * text is empty.
 */
package com.caltabex.hint.questionnaire.survey.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.ValuePicker
import com.caltabex.hint.questionnaire.server.model.AnswerDataType
import com.caltabex.hint.questionnaire.survey.ui.SurveyViewModel
import com.caltabex.hint.questionnaire.ui.model.QuestionModel
import com.robinhood.ticker.TickerView

class SurveyPickerTypeFragment : Fragment() {
    companion object {
        private const val QUESTION_MODEL = "QUESTION_MODEL"

        fun newInstance(questionModel: QuestionModel): SurveyPickerTypeFragment {
            val bundle = bundleOf(
                QUESTION_MODEL to questionModel
            )

            return SurveyPickerTypeFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Stays null until onViewCreated, and stays null if there is no activity; every use of it is
     * null-safe.
     */
    private var surveyViewModel: SurveyViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_questionnaire_picker_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        surveyViewModel = activity?.let {
            ViewModelProvider(it).get(SurveyViewModel::class.java)
        }

        // A missing argument, or one of the wrong type, gives null here, and all of the setup
        // below is skipped.
        val questionModel = arguments?.get(QUESTION_MODEL) as? QuestionModel

        questionModel?.let { question ->
            surveyViewModel?.setCurrentQuestion(question)
            requireView().findViewById<ValuePicker>(R.id.fragment_questionnaire_value_picker)
                .setupData(question.options,  {
                updateAnswers()
                updatePickerLabel()
            })
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question)
                .text = question.questionText
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question_mandatory)
                .visibility = if (question.responseRequired) View.VISIBLE else View.GONE

            // Responses already stored for the current question take priority over the default
            // value.
            val responseExists = surveyViewModel?.getCurrentQuestionsResponses()?.isNotEmpty() == true

            if (responseExists) {
                // Each stored response replaces the ticker text, so the ticker shows the last one.
                surveyViewModel?.getCurrentQuestionsResponses()?.forEach {
                    requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text =
                        it
                }
            } else {
                requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text =
                    question.defaultValue
            }

            // These calls store and label the restored or default value without waiting for the
            // user to pick something.
            updateAnswers()
            updatePickerLabel()
        }
    }

    /**
     * Goes through the boundary labels in map iteration order and shows the label of the first key
     * that is at least the current value. With labels {"3":"low","7":"high"}, the value 5 fails
     * 5<=3 and passes 5<=7, so "high" is shown; the value 9 matches no key and leaves the label
     * unchanged.
     */
    private fun updatePickerLabel() {
        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.isNullOrEmpty()) return

        val question = surveyViewModel?.getCurrentQuestion() ?: return

        // A null or empty label map leaves the current label text in place.
        question.optionsBoundaryLabels?.let { boundaryLabels ->
            if (boundaryLabels.isEmpty()) return

            boundaryLabels.entries.forEach { entry ->
                when(question.answerDataType) {
                    AnswerDataType.INT -> {
                        // The ticker text and each key are both parsed as Int, so for INT
                        // questions both must be integer strings.
                        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toInt() <= entry.key.toInt()) {
                            requireView().findViewById<TextView>(R.id.fragment_questionnaire_value_picker_label).text =
                                entry.value
                            return
                        }
                    }
                    AnswerDataType.DOUBLE -> {
                        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toDouble() <= entry.key.toDouble()) {
                            requireView().findViewById<TextView>(R.id.fragment_questionnaire_value_picker_label).text =
                                entry.value
                            return
                        }
                    }
                    else -> {
                        // For any type other than INT or DOUBLE, the label is cleared on the first
                        // entry and the loop stops.
                        requireView().findViewById<TextView>(R.id.fragment_questionnaire_value_picker_label).text =
                            ""
                        return
                    }
                }
            }
        }
    }

    /**
     * Stores the ticker value as a list with one element, typed by the answer data type, so "4"
     * becomes 4 for INT and "2.5" becomes 2.5 for DOUBLE.
     */
    private fun updateAnswers() {
        // An empty ticker stores nothing and leaves any earlier response in place.
        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.isNullOrEmpty()) return

        val answers = arrayListOf<Any>()
        val question = surveyViewModel?.getCurrentQuestion() ?: return

        answers.add(
            when (question.answerDataType) {
                AnswerDataType.INT -> requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toInt()
                AnswerDataType.DOUBLE -> requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toDouble()
                else -> requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toString()
            }
        )
        // The id -1 is used if no question is current when the response is written.
        surveyViewModel?.setResponse(surveyViewModel?.getCurrentQuestion()?.questionId ?: -1, answers)
    }
}
