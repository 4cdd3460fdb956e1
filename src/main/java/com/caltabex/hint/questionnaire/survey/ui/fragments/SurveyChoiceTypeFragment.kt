/*
 * Shows one single- or multiple-choice survey question as up to four toggle buttons and keeps the
 * selected options in an activity-scoped SurveyViewModel. newInstance puts the QuestionModel into
 * the arguments. onViewCreated reads it back and makes it the view model's current question. init
 * then fills the buttons, restores their checked state from stored responses or the default value,
 * and attaches listeners. Each listener applies the selection rules (one option for single choice,
 * an exclusive option that clears the others, never an empty selection) and then calls
 * updateAnswers, which rebuilds the response list from the buttons and writes it to the view
 * model. Buttons are looked up by id on every access rather than kept in fields.
 */
package com.caltabex.hint.questionnaire.survey.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.survey.ui.SurveyViewModel
import com.caltabex.hint.questionnaire.ui.model.QuestionModel
import com.caltabex.hint.questionnaire.ui.model.QuestionType

/**
 * The fragment keeps no question or selection fields of its own: the question lives in its
 * arguments and in SurveyViewModel, and the selection lives in the buttons' checked state.
 */
class SurveyChoiceTypeFragment : Fragment() {

    /**
     * Obtained in onViewCreated from the hosting activity, so it is shared with everything else
     * scoped to that activity. It stays null if no activity is attached at that moment; then every
     * ?. call on it is skipped and no response is stored.
     */
    private var surveyViewModel: SurveyViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_questionnaire_choice_type, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keyed on the activity rather than the fragment, so every fragment of that activity gets
        // the same instance, and it outlives this fragment.
        surveyViewModel = activity?.let {
            ViewModelProvider(
                it
            ).get(SurveyViewModel::class.java)
        }


        // If the argument is missing or is not a QuestionModel, nothing below runs. The view keeps
        // its layout defaults and the view model's current question is left unchanged.
        arguments?.get(QUESTION_MODEL)?.let { questionModel ->
            (questionModel as? QuestionModel)?.let { currentQuestion ->

                surveyViewModel?.setCurrentQuestion(currentQuestion)

                // init must run after setCurrentQuestion because its listeners and updateAnswers
                // read the question back from the view model, not from this argument. init also
                // needs at least two options, since it reads options[0] and options[1]
                // unconditionally.
                init(currentQuestion)


                // Any question type other than SINGLE_CHOICE falls into the else branch and gets
                // the check-button drawable.
                if(currentQuestion.questionType == QuestionType.SINGLE_CHOICE){
                    updateToggleButtonBackground(R.drawable.questionnaire_toggle_button_background)
                }
                else{
                    updateToggleButtonBackground(R.drawable.questionnaire_check_button_background)
                }

                requireView().findViewById<TextView>(R.id.fragment_questionnaire_question).text =
                    currentQuestion.questionText
                // The mandatory marker is removed from layout (GONE, not INVISIBLE) when no
                // response is required.
                requireView().findViewById<TextView>(R.id.fragment_questionnaire_question_mandatory).visibility =if(currentQuestion.responseRequired) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Replaces the compound-button indicator on all four buttons, including any that init hides.
     */
    private fun updateToggleButtonBackground(resourceId:Int) {
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.buttonDrawable = ContextCompat.getDrawable(requireContext(),resourceId)
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.buttonDrawable = ContextCompat.getDrawable(requireContext(),resourceId)
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.buttonDrawable = ContextCompat.getDrawable(requireContext(),resourceId)
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.buttonDrawable = ContextCompat.getDrawable(requireContext(),resourceId)
    }

    /**
     * Labels the buttons, restores their checked state, wires the listeners and then publishes the
     * selection. textOn and textOff both get the option string, so the label stays the same when a
     * button is toggled. With two options buttons 3 and 4 are hidden; with three options only
     * button 4 is hidden; options past the fourth have no button. Checked states are restored
     * before the listeners are attached, so restoring fires none of them.
     */
    private fun init(question: QuestionModel?) {
        question?.let{

            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1).textOn =
                question.options[0]
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1).textOff =
                question.options[0]
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2).textOn =
                question.options[1]
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2).textOff =
                question.options[1]

            if (question.options.size > 2) {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).textOn =
                    question.options[2]
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).textOff =
                    question.options[2]
            } else {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).visibility =
                    View.GONE
            }

            if (question.options.size > 3) {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).textOn =
                    question.options[3]
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).textOff =
                    question.options[3]
            } else {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).visibility =
                    View.GONE
            }


            // With no stored responses, the button whose option equals defaultValue is
            // preselected, or none if nothing matches. For example, options [Yes, No] with
            // defaultValue No checks only button 2. If surveyViewModel is null this test is false,
            // so the else branch runs with an empty list and every shown button is unchecked.
            if (surveyViewModel?.getCurrentQuestionsResponses()?.isEmpty() == true) {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                    question.options[0] == question.defaultValue
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                    question.options[1] == question.defaultValue

                if (question.options.size > 2) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                        question.options[2] == question.defaultValue
                }

                if (question.options.size > 3) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                        question.options[3] == question.defaultValue
                }
            }
            else{
                // Stored responses take priority over the default: each shown button is checked
                // exactly when its option string is in the list.
                val answers = surveyViewModel?.getCurrentQuestionsResponses() ?: arrayListOf()
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                    answers.contains(question.options[0])
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                    answers.contains(question.options[1])

                if (question.options.size > 2) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                        answers.contains(question.options[2])
                }

                if (question.options.size > 3) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                        answers.contains(question.options[3])
                }
            }

            // Checking a single-choice option or the exclusive option clears all other options
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked && (question.questionType == QuestionType.SINGLE_CHOICE || surveyViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1).text)) {
                    // Unchecking the other buttons fires their listeners with isChecked false.
                    // Each of them finds this button still checked, so none re-checks itself, and
                    // each calls updateAnswers. The last call, just below, sees the final state.
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                        false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                        false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                        false


                    updateAnswers()
                }
                else{
                    // Unchecking the last checked button re-checks it, so taps can never leave the
                    // selection empty. The re-check fires this listener again with isChecked true,
                    // which stores the answers before this outer call stores them again.
                    if(!isChecked && !isAnyOptionChecked()){
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                            true
                    }
                    else if(isChecked && surveyViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1).text){
                        // A non-exclusive option was checked, so the exclusive one is cleared. For
                        // example, with options [A, B, C, D] and exclusiveResponse D, checking A
                        // while D is checked unchecks D. D's listener then sees A checked and
                        // leaves it alone, and the stored answer becomes [A].
                        unCheckExclusiveOption()
                    }
                    updateAnswers()
                }
            }

            // Same rules as button 1, with the other three buttons as the ones cleared. This
            // listener is attached unconditionally because init already requires at least two
            // options.
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked && (question.questionType == QuestionType.SINGLE_CHOICE || surveyViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2).text)) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                        false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                        false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                        false


                    updateAnswers()
                }
                else{
                    if(!isChecked && !isAnyOptionChecked()){
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                            true
                    }
                    else if(isChecked && surveyViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2).text){
                        unCheckExclusiveOption()
                    }

                    updateAnswers()
                }
            }

            // Buttons 3 and 4 only get listeners when they are shown, so a hidden button has none;
            // isAnyOptionChecked still reads it.
            if (question.options.size > 2) {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.setOnCheckedChangeListener { _, isChecked ->
                    if(isChecked && (question.questionType == QuestionType.SINGLE_CHOICE || surveyViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).text)) {
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                            false
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                            false
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                            false


                        updateAnswers()
                    }
                    else{
                        if(!isChecked && !isAnyOptionChecked()){
                            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                                    true
                        }
                        else if(isChecked && surveyViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).text){
                            unCheckExclusiveOption()
                        }

                        updateAnswers()
                    }
                }
            }

            // Only four-option questions get a listener on button 4.
            if (question.options.size > 3) {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked && (question.questionType == QuestionType.SINGLE_CHOICE || surveyViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).text)) {
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                            false
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                            false
                        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                            false

                        updateAnswers()
                    }
                    else{
                        if(!isChecked && !isAnyOptionChecked()){
                            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                                    true
                        }
                        else if(isChecked && surveyViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).text){
                            unCheckExclusiveOption()
                        }

                        updateAnswers()
                    }
                }
            }

            // Stores the restored or preselected state once, because no listener fired during
            // restoration. With a default value and no stored responses, this call is what first
            // records the default as an answer.
            updateAnswers()
        }
    }

    /**
     * Unchecks the button whose current text equals the question's exclusiveResponse. The when
     * tests the buttons in order and stops at the first match, and nothing changes if no text
     * matches. The unchecked button's listener then fires with false and finds the caller's button
     * still checked, so it does not re-check itself.
     */
    private fun unCheckExclusiveOption() {
        when(surveyViewModel?.getCurrentQuestion()?.exclusiveResponse){
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                    false
            }
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                    false
            }
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                    false
            }
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                    false
            }
        }
    }

    /**
     * True if any of the four buttons is checked, hidden ones included. A button the lookup cannot
     * find counts as unchecked. The listeners use this to refuse an empty selection.
     */
    private fun isAnyOptionChecked(): Boolean {
        return requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked ?: false ||
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked ?: false ||
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked ?: false ||
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked ?: false

    }


    /**
     * Rebuilds the response list from scratch in button order, reading the options from the view
     * model's current question. It replaces the stored response for that question's id, or for -1
     * when the id lookup yields null. For example, options [A, B, C] with buttons 1 and 3 checked
     * stores [A, C], and the hidden button 4 is not read. Nothing is stored if the view model or
     * its current question is null.
     */
    private fun updateAnswers() {
        val newResponses = arrayListOf<Any>()
        surveyViewModel?.getCurrentQuestion()?.let { currentQuestion ->
            if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked == true) {
                newResponses.add(currentQuestion.options[0])
            }


            if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked == true) {
                newResponses.add(currentQuestion.options[1])
            }


            if (currentQuestion.options.size > 2) {
                if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked == true) {
                    newResponses.add(currentQuestion.options[2])
                }

            }

            if (currentQuestion.options.size > 3) {
                if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked == true) {
                    newResponses.add(currentQuestion.options[3])
                }


            }
            surveyViewModel?.setResponse(surveyViewModel?.getCurrentQuestion()?.questionId ?: -1,newResponses)
        }
    }
    companion object {
        /**
         * Bundle key under which newInstance stores the question and onViewCreated reads it back.
         */
        private val QUESTION_MODEL = "QUESTION_MODEL"

        /**
         * Passing the question through arguments lets the fragment read it again when the system
         * recreates it. bundleOf throws IllegalArgumentException for values it cannot store, so
         * QuestionModel must be a type a Bundle accepts, such as Parcelable or Serializable.
         */
        fun newInstance(questionModel: QuestionModel) =
            SurveyChoiceTypeFragment().apply {
                arguments = bundleOf(QUESTION_MODEL to questionModel)
            }
    }
}
