/*
 * Shows a free-text question from the activity's shared QuestionnaireViewModel and keeps its
 * stored response in step with the text field. onViewCreated sets the keyboard type from the
 * answer data type and fills in the question text and mandatory marker. It then installs a text
 * watcher and restores an earlier response or the default value. Every text change runs
 * updateAnswers, which parses the text and hands the question's response list to the view model.
 */
package com.caltabex.hint.questionnaire.ui

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.server.model.AnswerDataType

class QuestionnaireFreeInputTypeFragment : Fragment() {

    companion object {
        fun newInstance(): QuestionnaireFreeInputTypeFragment = QuestionnaireFreeInputTypeFragment()
    }

    /**
     * Fetched from the activity's ViewModelProvider, so responses land in the instance the
     * activity reads when moving on or uploading.
     */
    private var questionnaireViewModel: QuestionnaireViewModel? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_questionnaire_free_input_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        questionnaireViewModel = activity?.let { ViewModelProvider(it).get(QuestionnaireViewModel::class.java) }
        questionnaireViewModel?.getCurrentQuestion()?.also {
            // DOUBLE allows a decimal point, INT only digits and STRING any text; any other type
            // falls back to a number keyboard.
            val inputType = when(it.answerDataType) {
                AnswerDataType.DOUBLE -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                AnswerDataType.INT -> InputType.TYPE_CLASS_NUMBER
                AnswerDataType.STRING -> InputType.TYPE_CLASS_TEXT
                else -> InputType.TYPE_CLASS_NUMBER
            }
            requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).setInputType(inputType)
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question).text = it.questionText
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question_mandatory).visibility = if (it.responseRequired) View.VISIBLE else View.GONE
            // Installed before the text is restored below, so those setText calls fire this
            // watcher and store the restored or default value as the response.
            requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null && s.toString() != null) updateAnswers()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            val showResponses = questionnaireViewModel?.getCurrentQuestionsResponses()?.isNotEmpty() == true

            // Each stored response is written into the same field in turn, so with several
            // responses the field ends up holding the last one.
            if (showResponses) {
                questionnaireViewModel?.getCurrentQuestionsResponses()?.forEach { item ->
                    requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).setText(item)
                }
            } else if (it.defaultValue != null) {
                requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).setText(it.defaultValue)
            }
        }
    }

    /**
     * An empty field stores an empty list. Otherwise the text is parsed by the answer data type,
     * and the list holds the parsed value or stays empty when parsing fails. For example, INT with
     * "12.5" makes toIntOrNull return null, so an empty list is stored and a required question
     * cannot advance.
     */
    private fun updateAnswers() {
        val edittextValue = requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text
        if (edittextValue.isNullOrEmpty()) {
            // With no current question, the response is keyed by -1.
            questionnaireViewModel?.setResponse(questionnaireViewModel?.getCurrentQuestion()?.questionId ?: -1,
                arrayListOf())
        } else {

            val answerList = arrayListOf<Any>()
            questionnaireViewModel?.getCurrentQuestion()?.let {
                val questionAnswer = when(it.answerDataType) {
                    AnswerDataType.DOUBLE -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString().toDoubleOrNull()
                    AnswerDataType.INT -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString().toIntOrNull()
                    AnswerDataType.STRING -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString()
                    else -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString()
                }
                // Only a successful parse is added, so the list holds zero or one value.
                if (questionAnswer != null) answerList.add(questionAnswer)
                questionnaireViewModel?.setResponse(questionnaireViewModel?.getCurrentQuestion()?.questionId ?: -1,
                    answerList)
            }
        }
    }

}
