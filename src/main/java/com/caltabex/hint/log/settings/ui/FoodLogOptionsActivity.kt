/*
 * Lets the user turn each of seven log sections on or off and keeps those choices in Preferences:
 * breakfast, lunch, dinner, snacks, water, fasting and workout. onStart copies each stored boolean
 * into its toggle button. Tapping a row flips only the view. onStop writes every toggle back under
 * the same key. So edits are saved only when the activity stops. A key renamed in onStart must be
 * renamed in onStop as well, or the setting will no longer round-trip.
 */
package com.caltabex.hint.log.settings.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatToggleButton
import com.caltabex.hint.R
import com.caltabex.hint.common.Preferences

/**
 * Activity for managing food log options.
 */
class FoodLogOptionsActivity: AppCompatActivity() {

    companion object {
        /**
         * Starts the screen with an intent that carries no extras, because the activity reads all
         * of its state from preferences in onStart.
         */
        fun launchActivity(context: Context) {
            val intent = Intent(context, FoodLogOptionsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_log_settings)
        // Each row container's click listener inverts its toggle, so tapping anywhere on the row
        // acts as the switch. For example, a checked breakfast toggle becomes unchecked after one
        // tap and checked again after a second tap. The new state lives only in the view until
        // onStop saves it.
        findViewById<RelativeLayout>(R.id.food_log_option_breakfast_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_breakfast_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_breakfast_toggle).isChecked
        }
        findViewById<RelativeLayout>(R.id.food_log_option_lunch_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_lunch_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_lunch_toggle).isChecked
        }
        findViewById<RelativeLayout>(R.id.food_log_option_dinner_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_dinner_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_dinner_toggle).isChecked
        }
        findViewById<RelativeLayout>(R.id.food_log_option_snacks_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_snacks_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_snacks_toggle).isChecked
        }
        findViewById<RelativeLayout>(R.id.food_log_option_water_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_water_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_water_toggle).isChecked
        }
        findViewById<RelativeLayout>(R.id.food_log_option_fasting_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_fasting_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_fasting_toggle).isChecked
        }
        findViewById<RelativeLayout>(R.id.food_log_option_workout_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.food_log_option_workout_toggle).isChecked = !findViewById<AppCompatToggleButton>(R.id.food_log_option_workout_toggle).isChecked
        }
        // supportActionBar is null when the theme provides no action bar, so the back arrow and
        // the title are set only when one exists.
        val actionBar = supportActionBar
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back)
            actionBar.title = getString(R.string.log_settings_lbl)
        }
    }

    /**
     * The up arrow finishes this activity. Finishing still passes through onStop, so the toggles
     * are saved before the screen closes.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Reading in onStart rather than onCreate reloads the values each time the screen becomes
     * visible again. A key that was never written defaults to true, so on first use every section
     * appears enabled.
     */
    override fun onStart() {
        super.onStart()
        findViewById<AppCompatToggleButton>(R.id.food_log_option_breakfast_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_BREAKFAST", true)
        findViewById<AppCompatToggleButton>(R.id.food_log_option_lunch_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_LUNCH", true)
        findViewById<AppCompatToggleButton>(R.id.food_log_option_dinner_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_DINNER", true)
        findViewById<AppCompatToggleButton>(R.id.food_log_option_snacks_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_SNACK", true)
        findViewById<AppCompatToggleButton>(R.id.food_log_option_water_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_WATER", true)
        findViewById<AppCompatToggleButton>(R.id.food_log_option_workout_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_WORKOUT", true)
        findViewById<AppCompatToggleButton>(R.id.food_log_option_fasting_toggle).isChecked = Preferences.getPrefValue(this, "MEAL_TYPE_FASTING", true)
    }

    /**
     * The toggles are read before super.onStop, while the views are still attached. Each key is
     * written independently, so the write order differing from the read order in onStart has no
     * effect.
     */
    override fun onStop() {
        Preferences.setPrefValue(this, "MEAL_TYPE_BREAKFAST", findViewById<AppCompatToggleButton>(R.id.food_log_option_breakfast_toggle).isChecked)
        Preferences.setPrefValue(this, "MEAL_TYPE_LUNCH", findViewById<AppCompatToggleButton>(R.id.food_log_option_lunch_toggle).isChecked)
        Preferences.setPrefValue(this, "MEAL_TYPE_DINNER", findViewById<AppCompatToggleButton>(R.id.food_log_option_dinner_toggle).isChecked)
        Preferences.setPrefValue(this, "MEAL_TYPE_SNACK", findViewById<AppCompatToggleButton>(R.id.food_log_option_snacks_toggle).isChecked)
        Preferences.setPrefValue(this, "MEAL_TYPE_FASTING", findViewById<AppCompatToggleButton>(R.id.food_log_option_fasting_toggle).isChecked)
        Preferences.setPrefValue(this, "MEAL_TYPE_WORKOUT", findViewById<AppCompatToggleButton>(R.id.food_log_option_workout_toggle).isChecked)
        Preferences.setPrefValue(this, "MEAL_TYPE_WATER", findViewById<AppCompatToggleButton>(R.id.food_log_option_water_toggle).isChecked)
        super.onStop()
    }
}
