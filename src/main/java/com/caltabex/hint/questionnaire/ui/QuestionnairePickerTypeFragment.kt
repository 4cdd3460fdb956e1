/*
 * Shows one picker-style question from the activity-scoped QuestionnaireViewModel and writes the
 * picked value back to it. On view creation it fills the ValuePicker with the question's options
 * and shows the question text and whether an answer is required. It puts either the last stored
 * response or the question's default value on the TickerView. Each pick, and the initial setup,
 * calls updateAnswers and then updatePickerLabel. Both methods read the value back from the
 * TickerView text, so that text is the single source of the current answer.
 */
package com.caltabex.hint.questionnaire.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.ValuePicker
import com.caltabex.hint.questionnaire.server.model.AnswerDataType
import com.robinhood.ticker.TickerView

class QuestionnairePickerTypeFragment : Fragment() {

    /**
     * Stays null when the fragment has no activity; every later use is null-safe, so the screen
     * then stays empty.
     */
    private var questionnaireViewModel: QuestionnaireViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_questionnaire_picker_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity rather than the fragment makes this the same ViewModel instance
        // that the activity and sibling fragments use to navigate between questions.
        activity?.let { ViewModelProvider(it).get(QuestionnaireViewModel::class.java) }?.also {
            questionnaireViewModel = it
        }

        // Without a current question the picker is never set up, so no callbacks can fire.
        questionnaireViewModel?.getCurrentQuestion()?.also { question ->
            requireView().findViewById<ValuePicker>(R.id.fragment_questionnaire_value_picker)
                .setupData(question.options) {
                    // The answer is stored before the label is refreshed; both read the same
                    // TickerView text the picker has just changed.
                    updateAnswers()
                    updatePickerLabel()
                }

            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question).text = question.questionText

            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question_mandatory).visibility =
                if (question.responseRequired) View.VISIBLE else View.GONE

            // The ticker is assigned once per stored response, so only the last one stays visible:
            // responses ["2", "5"] leave "5" shown.
            if (questionnaireViewModel?.getCurrentQuestionsResponses()?.isNotEmpty() == true) {
                questionnaireViewModel?.getCurrentQuestionsResponses()?.forEach { response ->
                    requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text = response
                }
            } else {
                // Used only when nothing was stored before, either by an earlier visit or by
                // server pre-population.
                requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text = question.defaultValue
            }

            // Saves the shown value at once, so a question the user never touches still has a
            // response (for example its default value).
            updateAnswers()
            updatePickerLabel()
        }
    }

    private fun updatePickerLabel() {
        // With no value on the ticker, the label keeps whatever it last showed.
        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.isNullOrEmpty()) {
            return
        }

        questionnaireViewModel?.getCurrentQuestion()?.also { question ->
            if (question.optionsBoundaryLabels.isNullOrEmpty()) return

            // Entries are checked in the map's iteration order, and the first key that is at least
            // the current value wins. With labels {"3": "Low", "7": "High"} and value 5, key 3
            // fails and key 7 gives "High". A value above every key leaves the label unchanged.
            question.optionsBoundaryLabels.forEach { entry ->
                when (question.answerDataType) {
                    AnswerDataType.DOUBLE -> {
                        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text!!
                                .toDouble() <= entry.key.toDouble()
                        ) {
                            requireView().findViewById<TextView>(R.id.fragment_questionnaire_value_picker_label).text =
                                entry.value
                            return
                        }
                    }
                    AnswerDataType.INT -> {
                        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text!!
                                .toInt() <= entry.key.toInt()
                        ) {
                            requireView().findViewById<TextView>(R.id.fragment_questionnaire_value_picker_label).text =
                                entry.value
                            return
                        }
                    }
                    else -> {
                        // For any type other than INT or DOUBLE, boundary labels are ignored and
                        // the label is blanked on the first entry.
                        requireView().findViewById<TextView>(R.id.fragment_questionnaire_value_picker_label).text = ""
                        return
                    }
                }
            }
        }
    }

    private fun updateAnswers() {
        // An empty ticker records nothing, so the earlier response for this question stays in
        // place.
        if (requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.isNullOrEmpty()) {
            return
        }

        // Each call builds a new single-element list, so a picker question never holds more than
        // one answer.
        ArrayList<Any>().also { answers ->
            questionnaireViewModel?.getCurrentQuestion()?.also { question ->
                when (question.answerDataType) {
                    // The stored type follows answerDataType: ticker text "7" becomes the Int 7
                    // for INT, 7.0 for DOUBLE, and stays the String "7" otherwise.
                    AnswerDataType.INT -> answers.add(requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toInt())
                    AnswerDataType.DOUBLE -> answers.add(requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text!!.toDouble())
                    else -> answers.add(requireView().findViewById<TickerView>(R.id.value_picker_current_pick).text.toString())
                }

                // This overwrites, not appends to, any earlier answers kept under this question
                // id.
                questionnaireViewModel?.setResponse(question.questionId, answers)
            }
        }
    }

    companion object {
        fun newInstance() = QuestionnairePickerTypeFragment()
    }
}
