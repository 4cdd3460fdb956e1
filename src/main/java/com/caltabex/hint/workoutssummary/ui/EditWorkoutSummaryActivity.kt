/*
 * Shows the workouts from the launch intent as selectable rows for removal from the chosen date's
 * log. Row taps go through the listener into listToDelete, which decides whether the delete button
 * is shown. Select-all fills listToDelete with every workout and rebuilds the rows. Delete sends
 * the selected log ids through the ViewModel, and the screen finishes once either the success or
 * the error stream emits a non-null value.
 */
package com.caltabex.hint.workoutssummary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.server.model.MealType

import java.util.ArrayList

class EditWorkoutSummaryActivity : AppCompatActivity() {

    private lateinit var viewModel: EditWorkoutSummaryViewModel
    private var currentChosenDate = System.currentTimeMillis()
    /**
     * Holds the selected workouts; it feeds both the row selection state on each rebuild and the
     * delete request.
     */
    val listToDelete = ArrayList<WorkoutsListItem>()

    private val listener = object : WorkoutSummaryEditListener {
        override fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, selected: Boolean) {
            // Removing first and adding back only when selected means reselecting an item does not
            // add it twice.
            listToDelete.remove(workoutsListItem)
            if (selected) {
                listToDelete.add(workoutsListItem)
            }
            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility =
                if (listToDelete.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val EXTRA_CHOSEN_DATE = "EXTRA_CHOSEN_DATE"
        private const val EXTRA_WORKOUTS = "EXTRA_WORKOUTS"
        /**
         * Workouts travel as a parcelable list and the date as epoch milliseconds; both are read
         * back in onCreate.
         */
        fun launchActivity(
            context: Context,
            currentChosenDate: Long,
            recipes: ArrayList<WorkoutsListItem>
        ) = context.startActivity(
            Intent(context, EditWorkoutSummaryActivity::class.java).apply {
                putParcelableArrayListExtra(EXTRA_WORKOUTS, recipes)
                putExtra(EXTRA_CHOSEN_DATE, currentChosenDate)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_meal_summary)
        viewModel = ViewModelProvider(this).get(EditWorkoutSummaryViewModel::class.java)
        findViewById<TextView>(R.id.activity_edit_meal_summary_title).text = getString(
            R.string.edit_food_details_title,
            MealType.MEAL_TYPE_WORKOUT.type
        )
        addMeals()
        findViewById<TextView>(R.id.activity_edit_meal_select_all).setOnClickListener {
            listToDelete.apply {
                clear()
                // The intent list is read again rather than kept, so select-all matches the launch
                // items exactly. A missing extra gives an empty selection, though the delete
                // button is still shown.
                addAll(
                    intent.getParcelableArrayListExtra(EXTRA_WORKOUTS) ?: ArrayList<WorkoutsListItem>()
                )
            }
            // Rows are rebuilt so that each one binds as selected.
            addMeals()
            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility =
                View.VISIBLE
        }
        // Nothing is selected at the start, so delete stays hidden until the listener or
        // select-all shows it.
        findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility = View.GONE
        currentChosenDate =
            intent.getLongExtra(EXTRA_CHOSEN_DATE, currentChosenDate)
        setSelectedDate(currentChosenDate)
        findViewById<ImageView>(R.id.activity_edit_meal_summary_back).setOnClickListener {
            finish()
        }
        // ViewModelProvider returns the same instance for this owner, so these observers and the
        // delete action share the viewModel field's manager.
        ViewModelProvider(this).get(EditWorkoutSummaryViewModel::class.java).run {
            workoutEditSummaryErrorLiveData.observe(this@EditWorkoutSummaryActivity) { error ->
                error?.run {
                    finish()
                }
            }
            workoutEditSummaryLiveData.observe(this@EditWorkoutSummaryActivity) {
                it?.apply {
                    finish()
                }
            }
            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).setOnClickListener {
                findViewById<ProgressBar>(
                    R.id.edit_meal_summary_loading
                ).visibility = View.VISIBLE
                // The string runIfAuthenticated passes to this block is sent as the bearer token.
                runIfAuthenticated {
                    postEditWorkoutSummary(listToDelete, it)
                }
            }
        }
    }

    private fun addMeals() {
        findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).removeAllViews()
        // Each call clears the container and builds a new row for every workout. Selection is
        // restored through listToDelete.contains, so it depends on how WorkoutsListItem defines
        // equality.
        intent.getParcelableArrayListExtra<WorkoutsListItem>(EXTRA_WORKOUTS)?.forEach {
            WorkoutsEditViewHolder(
                findViewById(R.id.activity_edit_meal_summary_content_container),
                listener
            ).run {
                bind(it, listToDelete.contains(it))
                findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).addView(
                    containerView
                )
            }
        }
    }

    private fun setSelectedDate(currentChosenDate: Long) {
        // Formatting of the date label is left to Utils.getFoodLogDateString.
        findViewById<TextView>(R.id.activity_edit_meal_summary_date).text =
            Utils.getFoodLogDateString(this, currentChosenDate)
    }

}
