/*
 * Shows one free-text survey question, keeps the typed answer in the activity-scoped
 * SurveyViewModel, and sets the keyboard type from the question's answer data type. In
 * onViewCreated the fragment registers the question as current, configures the field, attaches a
 * text watcher, and then fills the field with a stored response or the default value. Because the
 * watcher is attached before the field is filled, the restored text passes through updateAnswers
 * and is written back to the view model. The current question is set before any text is entered,
 * and updateAnswers depends on that order to find the question id.
 */
package com.caltabex.hint.questionnaire.survey.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.server.model.AnswerDataType
import com.caltabex.hint.questionnaire.survey.ui.SurveyViewModel
import com.caltabex.hint.questionnaire.ui.model.QuestionModel

class SurveyFreeInputTypeFragment : Fragment() {
    companion object {
        private const val QUESTION_MODEL = "QUESTION_MODEL"

        fun newInstance(questionModel: QuestionModel): SurveyFreeInputTypeFragment {
            val bundle = bundleOf(
                QUESTION_MODEL to questionModel
            )

            return SurveyFreeInputTypeFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Stays null until onViewCreated, and stays null if the fragment has no activity; every use of
     * it is null-safe, so calls made without it do nothing.
     */
    private var surveyViewModel: SurveyViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_questionnaire_free_input_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        surveyViewModel = activity?.let {
            ViewModelProvider(it).get(SurveyViewModel::class.java)
        }

        // A missing argument, or one of another type, gives null here, and the whole view setup
        // below is then skipped.
        val questionModel = arguments?.get(QUESTION_MODEL) as? QuestionModel

        questionModel?.let { question ->
            surveyViewModel?.setCurrentQuestion(question)
            val freeInputText = requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text)
            // A null data type gets the same numeric keyboard as INT, and DOUBLE adds the decimal
            // flag so that a '.' can be typed.
            freeInputText.inputType = when (question.answerDataType) {
                AnswerDataType.STRING -> InputType.TYPE_CLASS_TEXT
                AnswerDataType.INT,
                null -> InputType.TYPE_CLASS_NUMBER
                AnswerDataType.DOUBLE-> InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
            }

            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question)
                .text = question.questionText
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question_mandatory)
                .visibility = if (question.responseRequired) View.VISIBLE else View.GONE

            // Only afterTextChanged does any work, so every edit, including the setText calls
            // below, sends the whole field through updateAnswers.
            freeInputText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        if (it.toString() != null) {
                            updateAnswers()
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            // Responses already stored for the current question take priority over the question's
            // default value.
            val responseExists = surveyViewModel?.getCurrentQuestionsResponses()?.isNotEmpty() == true

            if (responseExists) {
                // Each stored response replaces the field text, so the field ends up showing the
                // last response in the list.
                surveyViewModel?.getCurrentQuestionsResponses()?.forEach {
                    freeInputText.setText(it)
                }
            } else {
                question.defaultValue?.let {
                    freeInputText.setText(it)
                }
            }
        }
    }

    /**
     * Reads the field, turns the text into a typed value, and replaces the response list of the
     * current question with that one value or with an empty list; if there is no current question,
     * the id -1 is used.
     */
    private fun updateAnswers() {
        // An empty field stores an empty list, which clears any earlier answer.
        if (requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.isNullOrEmpty()) {
            // remove anwsers
            surveyViewModel?.setResponse(
                surveyViewModel?.getCurrentQuestion()?.questionId ?: -1,
                arrayListOf()
            )
            return
        }

        val answers = arrayListOf<Any>()
        // If no question is current, the method returns without storing anything.
        val question = surveyViewModel?.getCurrentQuestion() ?: return

        // INT is stored as Int, DOUBLE as Double and anything else as String. For example, "3.5"
        // on a DOUBLE question is stored as 3.5. Text that does not parse, such as a lone ".",
        // clears the answer as an empty field does.
        when (question.answerDataType) {
            AnswerDataType.INT -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString().toIntOrNull()
            AnswerDataType.DOUBLE -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString().toDoubleOrNull()
            else -> requireView().findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).text.toString()
        }?.let { answers.add(it) }
        // The list replaces the stored response on every edit, so it holds at most one value.
        surveyViewModel?.setResponse(surveyViewModel?.getCurrentQuestion()?.questionId ?: -1, answers)
    }
}
