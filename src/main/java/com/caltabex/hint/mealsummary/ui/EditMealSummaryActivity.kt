/*
 * Screen where the user picks logged recipes of one meal and deletes them. It reads the meal type,
 * date and recipe list from the launching intent, and addMeals builds one row per recipe. The row
 * listener tracks checked recipes in listToDelete and shows the delete button only while at least
 * one is chosen. Delete sends the selection through EditMealSummaryViewModel, and the screen
 * closes when either a success value or an error value arrives.
 */
package com.caltabex.hint.mealsummary.ui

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
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class EditMealSummaryActivity : AppCompatActivity() {

    private lateinit var viewModel: MealSummaryViewModel

    private var currentChosenDate: Long = System.currentTimeMillis()
    /**
     * Recipes checked for deletion. Each appears at most once because the listener removes a
     * recipe before re-adding it, matching by the model's equals.
     */
    val listToDelete = arrayListOf<RecipeSuggestionUiModel>()

    private val listener = object : MealSummaryEditListener {
        override fun onRecipeSelected(
            recipeSuggestionUiModel: RecipeSuggestionUiModel,
            selected: Boolean
        ) {
            // Removing first avoids duplicates and drops an unchecked row; a checked row is then
            // added back.
            listToDelete.remove(recipeSuggestionUiModel)

            if (selected) {
                listToDelete.add(recipeSuggestionUiModel)
            }

            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility =
                if (listToDelete.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val EXTRA_MEALS = "EXTRA_MEALS"
        private const val EXTRA_MEAL_TYPE = "EXTRA_MEAL_TYPE"
        private const val EXTRA_CHOSEN_DATE = "EXTRA_CHOSEN_DATE"

        /**
         * Puts the meal type in as a serializable and the recipes as parcelables, matching how
         * onCreate and addMeals read them back.
         */
        fun launchActivity(
            context: Context,
            mealType: MealType,
            chosenDate: Long,
            recipes: ArrayList<RecipeSuggestionUiModel>
        ) {
            val intent = Intent(context, EditMealSummaryActivity::class.java)
            intent.putExtra(EXTRA_MEAL_TYPE, mealType)
            intent.putExtra(EXTRA_CHOSEN_DATE, chosenDate)
            intent.putParcelableArrayListExtra(EXTRA_MEALS, recipes)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_meal_summary)

        viewModel = ViewModelProvider(this).get(MealSummaryViewModel::class.java)

        // If the meal type extra is missing, setup stops here and the layout is left without rows
        // or click listeners.
        val meal = intent.getSerializableExtra(EXTRA_MEAL_TYPE) as MealType? ?: return

        findViewById<TextView>(R.id.activity_edit_meal_summary_title).text =
            getString(R.string.edit_food_details_title, meal.type)

        addMeals()

        findViewById<TextView>(R.id.activity_edit_meal_select_all).setOnClickListener {
            // Select all replaces the selection with every recipe from the intent, then rebuilds
            // the rows so each one shows as checked.
            listToDelete.clear()
            listToDelete.addAll(
                intent.getParcelableArrayListExtra<RecipeSuggestionUiModel>(EXTRA_MEALS)
                    ?: arrayListOf()
            )
            addMeals()
            findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility = View.VISIBLE
        }

        // Hidden at start because nothing is selected yet.
        findViewById<TextView>(R.id.activity_edit_meal_summary_delete).visibility = View.GONE

        // Falls back to the current time when no date was passed.
        currentChosenDate = intent.getLongExtra(EXTRA_CHOSEN_DATE, currentChosenDate)
        setSelectedDate(currentChosenDate)

        findViewById<ImageView>(R.id.activity_edit_meal_summary_back).setOnClickListener {
            finish()
        }

        val mealSummaryViewModel =
            ViewModelProvider(this).get(EditMealSummaryViewModel::class.java)


        // An error closes the screen just as a success does, so a failed delete simply returns to
        // the previous screen.
        mealSummaryViewModel.mealEditSummaryErrorLiveData.observe(this) {
            if (it != null) {
                finish()
            }
        }

        mealSummaryViewModel.mealEditSummaryLiveData.observe(this) {
            // Any non-null value means the delete succeeded, since the manager posts Unit.
            if (it != null) {
                finish()
            }
        }

        findViewById<TextView>(R.id.activity_edit_meal_summary_delete).setOnClickListener {
            // The spinner stays visible until a result closes the screen.
            findViewById<ProgressBar>(R.id.edit_meal_summary_loading).visibility = View.VISIBLE

            runIfAuthenticated {
                // The whole selection is passed in; toServerBody keeps only its log ids.
                mealSummaryViewModel.postEditMealSummary(listToDelete, it)
            }
        }
    }

    /**
     * Clears the container before adding rows so repeated calls do not stack them. Each row starts
     * checked if its recipe is already in listToDelete.
     */
    private fun addMeals() {
        findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).removeAllViews()
        // The list is read from the intent on every call; if it is absent, the container stays
        // empty.
        intent.getParcelableArrayListExtra<RecipeSuggestionUiModel>(EXTRA_MEALS)?.forEach {
            val ingredientItem =
                RecipeSuggestionEditViewHolder.manufacture(
                    findViewById<LinearLayout>(
                        R.id.activity_edit_meal_summary_content_container
                    ), listener
                ).apply {
                    bind(it, listToDelete.contains(it))
                }
            findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).addView(
                ingredientItem.containerView
            )
        }
    }

    private fun setSelectedDate(date: Long) {
        findViewById<TextView>(R.id.activity_edit_meal_summary_date).text =
            Utils.getFoodLogDateString(this, date)
    }
}
