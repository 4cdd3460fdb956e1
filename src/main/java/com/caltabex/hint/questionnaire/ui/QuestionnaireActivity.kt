/*
 * Runs a step-by-step questionnaire. It loads the questions through QuestionnaireViewModel and
 * shows one question at a time, replacing a fragment picked by the question's type. It posts the
 * collected answers once moving forward yields no next question. The view model is shared with the
 * question fragments, which write responses into it. LiveData observers drive the loading spinner,
 * the progress bar and closing the screen, while forward and back moves ask the view model first
 * and then place the matching fragment with a slide in that direction.
 */
package com.caltabex.hint.questionnaire.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.questionnaire.ui.model.QuestionType

class QuestionnaireActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts the screen with a plain intent and no extras, since the questions are fetched in
         * onCreate.
         */
        fun launchActivity(context: Context) {
            val intent = Intent(context, QuestionnaireActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Obtained from a ViewModelProvider scoped to this activity, so fragments that request it with
     * their activity get the same instance and the same stored responses.
     */
    private var questionnaireViewModel: QuestionnaireViewModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questionnaire)

        questionnaireViewModel = ViewModelProvider(this).get(QuestionnaireViewModel::class.java)
        // A true value means the answers were uploaded, so the spinner is hidden, a confirmation
        // shown and the screen closed; false or null is ignored.
        questionnaireViewModel?.postUserResponsesLiveData?.observe(this, Observer {
            if (it == true) {
                findViewById<ProgressBar>(R.id.activity_questionnaire_loading).visibility = View.GONE
                Toast.makeText(this, "Saved responses successfully!", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
        // Fires once questions are loaded; tryMovingNext then places the fragment for whichever
        // question the view model moves to.
        questionnaireViewModel?.responsesLiveData?.observe(this, Observer {
            if (it == true) {
                findViewById<ProgressBar>(R.id.activity_questionnaire_loading).visibility = View.GONE
                tryMovingNext()
            }
        })
        // Any non-null message is logged, a generic error toast shown and the screen closed,
        // whether it came from loading or posting.
        questionnaireViewModel?.errorLiveData?.observe(this, Observer {
            it?.let { message ->
                CommonEventsTracker.logCustomErrorEvent(this, this.javaClass.simpleName, message)
                findViewById<ProgressBar>(R.id.activity_questionnaire_loading).visibility = View.GONE
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show()
                finish()
            }
        })
        questionnaireViewModel?.progressLiveData?.observe(this, Observer {
            // The animated setProgress overload exists only from API 24 (N), so older devices set
            // the value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<ProgressBar>(R.id.activity_questionnaire_percent_complete).setProgress(it, true)
            } else {
                findViewById<ProgressBar>(R.id.activity_questionnaire_percent_complete).progress = it
            }
        })

        val toolbar = findViewById<Toolbar>(R.id.activity_questionnaire_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // Blocks moving forward when the current question requires a response and none is stored.
        // For example, a required number field whose text failed to parse holds an empty list and
        // so shows the toast instead of advancing.
        findViewById<TextView>(R.id.activity_questionnaire_next).setOnClickListener {
            var canContinue = true
            if (questionnaireViewModel?.getCurrentQuestion()?.responseRequired == true) {
                if (questionnaireViewModel?.getCurrentQuestionsResponses().isNullOrEmpty()) {
                    canContinue = false
                    Toast.makeText(this, "Response required!", Toast.LENGTH_SHORT).show()
                }
            }

            if (canContinue) {
                tryMovingNext()
            }
        }

        // The questionnaire is requested with the value runIfAuthenticated hands to the block and
        // 0, only when that block runs; the spinner shown here is hidden again by the responses or
        // error observer.
        runIfAuthenticated {
            questionnaireViewModel?.getQuestionnaire(it, 0)
            findViewById<ProgressBar>(R.id.activity_questionnaire_loading).visibility = View.VISIBLE
        }
    }

    /**
     * Replaces whatever fragment fills the container: forward moves slide the new one in from the
     * right, backward moves from the left. No back stack entry is added, so the back key reaches
     * onBackPressed rather than popping fragments.
     */
    private fun addFragment(fragment: Fragment, isForward: Boolean) {
        if (isForward) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right
                )
                .replace(R.id.activity_questionnaire_fragment_container, fragment)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right,
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left
                )
                .replace(R.id.activity_questionnaire_fragment_container, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The activity finishes here only when canGoBack returns true.
     */
    override fun onBackPressed() {
        if (canGoBack()) {
            finish()
        }
    }

    /**
     * When moveToPreviousQuestion returns false, a cancelable quit dialog asks before finishing;
     * otherwise the current question's fragment slides in from the left. Both branches return
     * false, so leaving the screen goes through the dialog's Yes button.
     */
    private fun canGoBack(): Boolean {
        return if (questionnaireViewModel?.moveToPreviousQuestion() == false) {
            val builder = AlertDialog.Builder(this, R.style.MyDialogTheme)
            builder.setMessage(getString(R.string.quit_questionnaire_msg))
            builder.setCancelable(true)

            builder.setPositiveButton(R.string.lbl_yes) { dialogInterface, _ ->
                dialogInterface.dismiss()
                finish()
            }

            builder.setNegativeButton(R.string.lbl_no) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }

            builder.show()
            false
        } else {
            when (questionnaireViewModel?.getCurrentQuestion()?.questionType) {
                QuestionType.SINGLE_CHOICE, QuestionType.MULTI_CHOICE -> addFragment(
                    QuestionnaireChoiceTypeFragment.newInstance(),
                    false
                )
                QuestionType.INPUT_TEXT -> addFragment(
                    QuestionnaireFreeInputTypeFragment.newInstance(),
                    false
                )
                QuestionType.PICKER -> addFragment(
                    QuestionnairePickerTypeFragment.newInstance(),
                    false
                )
                // A missing question type places nothing, while any type not listed above throws.
                null -> Unit
                else -> throw IllegalStateException("Questionnaire - Unknown Question type?")
            }
            false
        }
    }

    /**
     * When moveToNextQuestion returns false, the stored responses are built into a request and
     * posted, with completion reported through postUserResponsesLiveData. Otherwise the fragment
     * for the new current question slides in from the right.
     */
    private fun tryMovingNext() {
        if (questionnaireViewModel?.moveToNextQuestion() == false) {
            val answersRequest = questionnaireViewModel?.buildAnswersForUploading()
            runIfAuthenticated {
                findViewById<ProgressBar>(R.id.activity_questionnaire_loading).visibility =
                    View.VISIBLE
                questionnaireViewModel?.postUserResponses(it, answersRequest)
            }
        } else {
            when (questionnaireViewModel?.getCurrentQuestion()?.questionType) {
                QuestionType.SINGLE_CHOICE, QuestionType.MULTI_CHOICE -> addFragment(
                    QuestionnaireChoiceTypeFragment.newInstance(),
                    true
                )
                QuestionType.INPUT_TEXT -> addFragment(
                    QuestionnaireFreeInputTypeFragment.newInstance(),
                    true
                )
                QuestionType.PICKER -> addFragment(
                    QuestionnairePickerTypeFragment.newInstance(),
                    true
                )
                null -> Unit
                else -> throw IllegalStateException("Questionnaire - Unknown Question type?")
            }
        }
    }

}
