/*
 * Shows one choice question from the activity-scoped questionnaire view model on up to four toggle
 * buttons and writes the selected option strings back to the view model whenever a toggle changes.
 * onViewCreated reads the current question and picks an init method by option count; that method
 * sets labels, hides unused toggles, restores earlier answers or the default, then attaches
 * listeners. Each listener keeps the selection rules: single choice allows one toggle, a
 * multiple-choice exclusive option clears the others, and the last checked toggle cannot be
 * cleared. After every change, updateAnswers rebuilds the answer list from the toggles and sends
 * it to the view model.
 */
package com.caltabex.hint.questionnaire.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.ui.model.QuestionModel
import com.caltabex.hint.questionnaire.ui.model.QuestionType

/**
 * The layout always holds four toggles (toggle_1 to toggle_4); the init methods reuse them for
 * two, three or four options, so option index i always maps to toggle i+1.
 */
class QuestionnaireChoiceTypeFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; the question to show comes from the shared view model, so the caller
         * must set the current question there before this fragment's view is created.
         */
        fun newInstance() = QuestionnaireChoiceTypeFragment()
    }

    /**
     * Obtained from the activity's ViewModelProvider, so this fragment shares one instance with
     * the activity and any sibling fragments. It stays null if no activity is attached, and then
     * every safe call on it is skipped.
     */
    private var questionnaireViewModel: QuestionnaireViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached to the container here (false) because the fragment manager adds
        // it itself.
        return inflater.inflate(
            R.layout.fragment_questionnaire_choice_type,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is fetched only once the view exists, because every method below calls
        // requireView() and would throw before this point.
        questionnaireViewModel = activity?.let { ViewModelProvider(it).get(QuestionnaireViewModel::class.java) }
        // If there is no current question, the fragment leaves the inflated layout untouched: no
        // labels, no listeners and no answer is written.
        questionnaireViewModel?.getCurrentQuestion()?.let { question ->

            when(question.options.size){
                // Only two, three or four options are handled; any other count falls through with
                // no toggle set up, though the question text and mandatory marker are still filled
                // in below.
                2 -> initTwoAnswerQuestion(question)
                3 -> initThreeAnswerQuestion(question)
                4 -> initFourAnswerQuestion(question)
            }

            // Set after the toggles, so the question text shows no matter which init branch ran.
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question).text =
                question.questionText
            // The mandatory marker is hidden when the question does not require a response.
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question_mandatory).isVisible =
                question.responseRequired
        }
    }

    /**
     * Same sequence as the two- and four-option versions: set labels, hide the spare toggle, set
     * starting check states, then attach listeners, then push the starting state to the view
     * model.
     */
    private fun initThreeAnswerQuestion(question: QuestionModel) {
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
            ?.text = question.options[0]
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
            ?.text = question.options[1]
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
            ?.text = question.options[2]
        // Only toggle 4 is hidden; it stays unchecked because no branch below checks it.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).isVisible = false

        // An empty saved-response list means the question has not been answered yet, so the
        // default value is preselected. Example: options ["Low","Mid","High"] with default "Mid"
        // checks only toggle 2. If the view model is null, this comparison is false and the else
        // branch runs with an empty list, leaving all toggles unchecked.
        if (questionnaireViewModel?.getCurrentQuestionsResponses()?.isEmpty() == true) {
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                question.options[0] == question.defaultValue
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                question.options[1] == question.defaultValue
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                question.options[2] == question.defaultValue
        } else {
            // Restores a returning user's earlier picks by matching each option string against the
            // saved list, so a multiple-choice answer ["Low","High"] checks toggles 1 and 3.
            val currentQuestionsResponses =
                questionnaireViewModel?.getCurrentQuestionsResponses() ?: arrayListOf()
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                currentQuestionsResponses.contains(question.options[0])
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                currentQuestionsResponses.contains(question.options[1])
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                currentQuestionsResponses.contains(question.options[2])
        }

        // Listeners are attached only after the starting check states are set, so restoring state
        // above triggers none of this logic. Setting isChecked on a sibling from inside a listener
        // fires that sibling's listener in turn, and the branches below rely on that.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_1
                        ).text)
                ) {
                    // Reached when this toggle becomes checked on a single-choice question or when
                    // its text is the exclusive response. Unchecking the siblings fires their
                    // listeners with checked false; each sees this toggle still checked, so it
                    // only refreshes the answers.
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = false
                    updateAnswers()
                    // Returning here skips the third branch, so checking the exclusive option
                    // never calls unCheckExclusiveOption on itself.
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    // Unchecking the last checked toggle immediately re-checks it, so at least one
                    // option always stays selected once any has been. The re-check fires this
                    // listener again with checked true, which runs the first or third branch.
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = true
                } else if (checked && questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_1
                        ).text
                ) {
                    // A non-exclusive option was checked on a multiple-choice question, so the
                    // exclusive option, if currently checked, is cleared. Example: with exclusive
                    // "None", checking "Low" while "None" is on turns "None" off.
                    unCheckExclusiveOption()
                }

                // Runs on every path that does not return early, including the re-check path, so
                // the view model always matches the toggles.
                updateAnswers()
            }

        // Same rules as toggle 1, with toggles 1 and 3 as the siblings to clear.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_2
                        ).text)
                ) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = true
                } else if (checked && questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_2
                        ).text
                ) {
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }


        // Same rules as toggle 1, with toggles 1 and 2 as the siblings to clear.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_3
                        ).text)
                ) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = true
                } else if (checked && questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_3
                        ).text
                ) {
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }

        // Sends the restored or default selection to the view model once, since no listener has
        // fired yet at this point.
        updateAnswers()
    }

    /**
     * All four toggles are visible and labelled here, so this method indexes options[0] through
     * options[3]; the caller only calls it when the list has exactly four entries.
     */
    private fun initFourAnswerQuestion(question: QuestionModel) {
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
            ?.text = question.options[0]
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
            ?.text = question.options[1]
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
            ?.text = question.options[2]
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
            ?.text = question.options[3]

        // Same rule as in the three-option case: no saved responses means the default option is
        // preselected, otherwise saved strings are matched per option.
        if (questionnaireViewModel?.getCurrentQuestionsResponses()?.isEmpty() == true) {
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                question.options[0] == question.defaultValue
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                question.options[1] == question.defaultValue
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                question.options[2] == question.defaultValue
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                question.options[3] == question.defaultValue
        } else {
            val currentQuestionsResponses =
                questionnaireViewModel?.getCurrentQuestionsResponses() ?: arrayListOf()
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                currentQuestionsResponses.contains(question.options[0])
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                currentQuestionsResponses.contains(question.options[1])
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked =
                currentQuestionsResponses.contains(question.options[2])
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked =
                currentQuestionsResponses.contains(question.options[3])
        }

        // Each of the four listeners follows the three-branch rule used in the three-option
        // method, but clears three siblings instead of two.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_1
                        ).text)
                ) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = false
                    // Clearing toggle 4 fires its listener with checked false; because this toggle
                    // is already checked, that listener does nothing beyond refreshing the
                    // answers.
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
                        ?.isChecked =
                        false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    // Keeps at least one option checked: unchecking the only checked toggle
                    // re-checks it.
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = true
                } else if (checked && (questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1).text)){
                    // For example, options ["A","B","C","None"] with exclusive "None": checking
                    // "B" while "None" is checked clears "None", leaving ["B"] once updateAnswers
                    // runs.
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }

        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_2
                        ).text)
                ) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
                        ?.isChecked =
                        false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = true
                } else if (checked && (questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2).text)){
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }

        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_3
                        ).text)
                ) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
                        ?.isChecked =
                        false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = true
                } else if (checked && (questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).text)){
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }

        // Toggle 4 clears its siblings in the order 1, 3, 2; each cleared sibling's listener only
        // refreshes the answers, so the order does not change the result.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_4
                        ).text)
                ) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                        ?.isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked =
                        false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
                        ?.isChecked = true
                } else if (checked && (questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).text)){
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }

        // Pushes the starting four-option selection before any user interaction.
        updateAnswers()
    }

    /**
     * Unchecks the toggle whose displayed text equals the current question's exclusive response.
     * The when expression tests its branches top to bottom and runs only the first whose text
     * matches, so a match on toggle 1 or 2 is found before toggles 3 and 4 are tried. If the
     * exclusive response is null or matches no label, nothing changes.
     */
    private fun unCheckExclusiveOption(){
        when(questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse){
            // Each branch condition is a toggle's current label, read from the view at call time,
            // so it reflects the option strings set by the init methods.
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_1)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_2)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_1)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_2)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                    ?.isChecked = false
            }
            // Toggles 3 and 4 are checked here only when neither toggle 1 nor toggle 2 carries the
            // exclusive text.
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_3)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_4)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_1)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_2)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                    ?.isChecked = false
            }
            requireView().findViewById<AppCompatToggleButton>(
                R.id.questionnaire_four_options_toggle_3)?.text -> {
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)
                    ?.isChecked = false
            }
        }
    }

    /**
     * Checks all four toggles, including hidden ones; a hidden toggle is never checked by the two-
     * or three-option setup, so it does not count. The listeners use this to stop the last
     * selection being cleared.
     */
    private fun isAnyOptionChecked() =
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked == true ||
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked == true ||
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked == true ||
                requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked == true

    /**
     * Both visible toggles get listeners; toggles 3 and 4 are hidden and have no listener, so only
     * toggles 1 and 2 can change in this mode.
     */
    private fun initTwoAnswerQuestion(question: QuestionModel){
        val questionTextView =
            requireView().findViewById<TextView>(R.id.fragment_questionnaire_question)

        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
            ?.text = question.options[0]
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
            ?.text = question.options[1]
        // Hidden toggles keep their inflated unchecked state, so updateAnswers never reads
        // options[2] or options[3] for a two-option question.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3).isVisible =
            false
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4).isVisible =
            false

        // With options ["Yes","No"] and default "Yes", toggle 1 starts checked and the final
        // updateAnswers stores ["Yes"].
        if (questionnaireViewModel?.getCurrentQuestionsResponses()?.isEmpty() == true) {
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                question.options[0] == question.defaultValue
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                question.options[1] == question.defaultValue

        }else {
            val currentQuestionsResponses =
                questionnaireViewModel?.getCurrentQuestionsResponses() ?: arrayListOf()
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked =
                currentQuestionsResponses.contains(question.options[0])
            requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked =
                currentQuestionsResponses.contains(question.options[1])
        }

        // With only two options, checking one on a single-choice question unchecks the other, and
        // trying to uncheck the checked one re-checks it, so exactly one stays selected.
        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE
                            || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView().findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_1).text)){
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = true
                } else if (checked && questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_1
                        ).text
                ) {
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }

        requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked && (question.questionType == QuestionType.SINGLE_CHOICE || questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse == requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_2
                        ).text)
                ) {
                    // Clearing toggle 1 fires its listener with checked false; toggle 2 is already
                    // checked, so that listener does not re-check toggle 1.
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)
                        ?.isChecked = false
                    updateAnswers()
                    return@setOnCheckedChangeListener
                } else if (!checked && !isAnyOptionChecked()) {
                    requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)
                        ?.isChecked = true
                } else if (checked && questionnaireViewModel?.getCurrentQuestion()?.exclusiveResponse != requireView()
                        .findViewById<AppCompatToggleButton>(
                            R.id.questionnaire_four_options_toggle_2
                        ).text
                ) {
                    unCheckExclusiveOption()
                }
                updateAnswers()
            }
        updateAnswers()
    }

    /**
     * Rebuilds the full answer from scratch rather than patching it, so it gives the same result
     * however many times listeners call it during one user action.
     */
    private fun updateAnswers() {
        // Typed as Any so it matches the list type setResponse takes; only option strings are
        // added here.
        val response = arrayListOf<Any>()
        questionnaireViewModel?.getCurrentQuestion()?.let { question ->
            if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_1)?.isChecked == true) {
                response.add(question.options[0])
            }
            if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_2)?.isChecked == true) {
                response.add(question.options[1])
            }
            if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_3)?.isChecked == true) {
                response.add(question.options[2])
            }
            if (requireView().findViewById<AppCompatToggleButton>(R.id.questionnaire_four_options_toggle_4)?.isChecked == true) {
                response.add(question.options[3])
            }

            // The question is read again from the view model for its id; if it is missing, -1 is
            // passed as the id. An empty list is stored when no toggle is checked.
            questionnaireViewModel?.setResponse(
                questionnaireViewModel?.getCurrentQuestion()?.questionId ?: -1,
                response
            )
        }
    }
}
