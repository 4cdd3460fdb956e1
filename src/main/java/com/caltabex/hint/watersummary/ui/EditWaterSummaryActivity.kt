/*
 * Lists the water records passed in the launch intent as checkable rows and sends the chosen log
 * ids through EditWaterSummaryViewModel. The screen closes when either the success stream or the
 * error stream emits a non-null value. launchActivity puts the WaterSummaryUiModel and the date
 * into the extras, and addMeals rebuilds every row from that extra on each call. Each record's key
 * is shown as the time. Its pair holds the value text first and the log id second. A row is drawn
 * checked when its log id is in listToDelete.
 */
package com.caltabex.hint.watersummary.ui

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
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.watersummary.ui.model.WaterSummaryUiModel

class EditWaterSummaryActivity : AppCompatActivity() {
    private lateinit var viewModel: EditWaterSummaryViewModel
    private var currentChosenDate = System.currentTimeMillis()
    /**
     * These are the checked log ids. The listener keeps each id at most once, and select all
     * replaces the whole list.
     */
    val listToDelete = ArrayList<Int>()

    private val listener = object : WaterSummaryEditListener {
        override fun onWaterLogSelected(logId: Int, selected: Boolean) {
            // Removing first and then adding back only when selected keeps each id at most once,
            // whichever way the box toggled.
            listToDelete.remove(logId)
            if (selected)
                listToDelete.add(logId)

            // The delete button stays visible only while at least one id is chosen.
            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility = if (listToDelete.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_meal_summary)
        viewModel = ViewModelProvider(this).get(EditWaterSummaryViewModel::class.java)
        findViewById<TextView>(R.id.activity_edit_meal_summary_title).text = getString(R.string.edit_food_details_title, MealType.MEAL_TYPE_WATER.type)
        addMeals()

        findViewById<TextView>(R.id.activity_edit_meal_select_all).setOnClickListener {
            // Clearing before adding means a second tap on select all does not duplicate ids. The
            // addMeals call that follows redraws every row as checked.
            listToDelete.clear()
            // Select every log id of the records shown on this screen
            listToDelete.addAll(intent.getParcelableExtra<WaterSummaryUiModel>(EXTRA_WORKOUTS)?.records?.values?.map { it.second } ?: emptyList())

            addMeals()
            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility = View.VISIBLE
        }

        // The button starts hidden because no id is chosen when the screen opens.
        findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility = View.GONE
        // If the extra is missing, the default of the current time is kept.
        currentChosenDate = intent.getLongExtra(EXTRA_CHOSEN_DATE, currentChosenDate)
        setSelectedDate(currentChosenDate)
        findViewById<ImageView>(R.id.activity_edit_meal_summary_back).setOnClickListener {
            finish()
        }
        // This returns the same instance as the field, since both use this activity as the owner.
        val viewModel = ViewModelProvider(this).get(EditWaterSummaryViewModel::class.java)

        // Only a non-null value closes the screen, so the null the manager posts before each
        // request is ignored.
        viewModel.waterEditSummaryErrorLiveData.observe(this) {
            if (it != null) {
                finish()
            }
        }

        // The manager posts Unit on success, which is non-null and closes the screen.
        viewModel.waterEditSummaryLiveData.observe(this) {
            if (it != null) {
                finish()
            }
        }

        findViewById<TextView>(R.id.activity_edit_meal_summary_delete).setOnClickListener {
            // This spinner is not hidden again here; the observers above finish the activity
            // instead.
            findViewById<ProgressBar>(R.id.edit_meal_summary_loading).visibility = View.VISIBLE
            runIfAuthenticated {
                viewModel.postEditwaterSummary(listToDelete, it)
            }
        }
    }

    private fun addMeals() {
        // Clearing the container first keeps the rows from piling up when select all calls this
        // again.
        findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).removeAllViews()
        val data = intent.getParcelableExtra<WaterSummaryUiModel>(EXTRA_WORKOUTS)?.records

        // The index is used only to flag the last row so that its bottom divider is hidden. For
        // example, with three records only index 2 passes true.
        data?.keys?.forEachIndexed { index, value ->
            val viewHolder = WaterEditSummaryRowViewHolder(findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container), listener)

            viewHolder?.bind(
                value,
                data[value]?.first ?: "--",
                index == data.keys.size - 1,
                listToDelete.contains(data[value]?.second),
                data[value]?.second ?: 0
            )
            findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).addView(viewHolder.containerView)
        }
    }

    private fun setSelectedDate(currentChosenDate: Long) {
        findViewById<TextView>(R.id.activity_edit_meal_summary_date).text = Utils.getFoodLogDateString(this, currentChosenDate)
    }

    companion object {
        private const val EXTRA_WORKOUTS = "EXTRA_WORKOUTS"
        private const val EXTRA_CHOSEN_DATE = "EXTRA_CHOSEN_DATE"

        /**
         * This is the way shown to supply the two extras that onCreate, addMeals and the
         * select-all handler read.
         */
        fun launchActivity(context: Context, currentChosenDate: Long, recipes: WaterSummaryUiModel) {
            val intent = Intent(context, EditWaterSummaryActivity::class.java)
            // The activity reads the model back with getParcelableExtra.
            intent.putExtra(EXTRA_WORKOUTS, recipes)
            intent.putExtra(EXTRA_CHOSEN_DATE, currentChosenDate)
            context.startActivity(intent)
        }
    }
}
