/*
 * Shows the user's calorie burn, calorie intake, water and macronutrient goals, which it gets
 * through UserViewModel, and lets the user edit or reset them. onCreate shows a loading spinner
 * and sets up LiveData observers, then asks for the goals once an access token is available. When
 * a fetch or reset succeeds, its observer stores the goals, swaps the spinner for the content,
 * clears fetchInProgress and redraws through updateUI. If either request fails, the screen shows a
 * toast and closes. The menu actions and onGoalsUpdated start new requests, and fetchInProgress
 * ignores menu taps while a fetch started in onCreate or onGoalsUpdated, or any reset, is pending.
 */
package com.caltabex.hint.user.ui.goals

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.user.ui.RDAActivity
import com.caltabex.hint.user.ui.UserViewModel
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

/**
 * Acts as the listener for the edit-goals dialog, which calls onGoalsUpdated. It also listens to
 * the guardrail overlay, which calls onGuardrailDismissed.
 */
class UserGoalsActivity : AppCompatActivity(), EditGoalsFragmentListener,
    GuardrailOverlayFragment.GuardrailOverlayFragmentListener {
    /**
     * Assigned in onCreate. Every later use goes through a safe call.
     */
    private var userViewModel: UserViewModel? = null
    /**
     * Set to true once a request is sent and back to false when a response arrives. In onCreate
     * and onGoalsUpdated it is set inside the token callback, so it stays false when no token is
     * given.
     */
    private var fetchInProgress: Boolean = false
    /**
     * Holds the most recent goals from a fetch or reset. It is null until the first response, and
     * launchEditGoalsFragment shows an error toast in that case.
     */
    private var userGoals: UserGoalsInfo? = null
    /**
     * Lets the pie chart animate only the first time it is built, so later refreshes redraw it
     * without animating again.
     */
    private var hasNotAnimatedYet = true

    companion object {
        /**
         * The boolean is stored under the extra key that the fetch observer in onCreate reads, so
         * the edit dialog can open as soon as the goals load.
         */
        fun launchActivity(
            context: Context,
            shouldPresentEditGoals: Boolean = false
        ) {
            val launchIntent = Intent(context, UserGoalsActivity::class.java)
            launchIntent.putExtra("shouldPresentEditGoals", shouldPresentEditGoals)
            context.startActivity(launchIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_goals)
        setSupportActionBar(findViewById(R.id.activity_user_goals_tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowTitleEnabled(false)
        }

        findViewById<ImageView>(R.id.activity_user_goals_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<ConstraintLayout>(R.id.fragment_settings_calorie_rda).setOnClickListener {
            startActivity(Intent(this, RDAActivity::class.java))
        }

        //Set Up UI initial state
        findViewById<ProgressBar>(R.id.user_goals_loading).visibility = View.VISIBLE
        // The content stays hidden until the first goals arrive, so empty values are never shown.
        findViewById<LinearLayout>(R.id.user_goals_main_container).visibility = View.GONE

        //Set Up View Model
        userViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
        // A null value is ignored. Any non-null error shows a toast and closes the activity, which
        // leaves no stale screen behind.
        userViewModel?.getUserGoalsErrorLiveData?.observe(this@UserGoalsActivity, Observer {
            it?.let {
                Toast.makeText(this@UserGoalsActivity, R.string.generic_error, Toast.LENGTH_SHORT).show()
                finish()
            }
        })

        userViewModel?.getUserGoalsResponseLiveData?.observe(this@UserGoalsActivity, Observer {
            it?.let {
                userGoals = it
                findViewById<ProgressBar>(R.id.user_goals_loading).visibility = View.GONE
                findViewById<LinearLayout>(R.id.user_goals_main_container).visibility = View.VISIBLE
                fetchInProgress = false
                updateUI()

                // The extra is removed after its first use. Otherwise the dialog would reopen each
                // time onGoalsUpdated refetches through this same observer.
                if (intent.getBooleanExtra("shouldPresentEditGoals", false)) {
                    intent.removeExtra("shouldPresentEditGoals")
                    launchEditGoalsFragment()
                }
            }
        })

        userViewModel?.resetUserGoalsErrorLiveData?.observe(this@UserGoalsActivity, Observer {
            it?.let {
                Toast.makeText(this@UserGoalsActivity, R.string.generic_error, Toast.LENGTH_SHORT).show()
                finish()
            }
        })

        // Does the same as the fetch observer but never checks the edit extra, so a reset never
        // opens the dialog.
        userViewModel?.resetUserGoalsResponseLiveData?.observe(this@UserGoalsActivity, Observer {
            it?.let {
                userGoals = it
                findViewById<ProgressBar>(R.id.user_goals_loading).visibility = View.GONE
                findViewById<LinearLayout>(R.id.user_goals_main_container).visibility = View.VISIBLE
                fetchInProgress = false
                updateUI()
            }
        })

        //Fire Network Request
        runIfAuthenticated { token ->
            userViewModel?.getUserGoals(token)
            fetchInProgress = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the tap, so edit or reset cannot start while a tracked request
        // is pending.
        if (fetchInProgress) return true

        return when (item.itemId) {
            R.id.action_user_goals_edit -> {
                launchEditGoalsFragment()
                true
            }
            R.id.action_user_goals_reset -> {
                // The flag is set before the token check. The main container stays visible, and
                // the spinner shows on top until the reset response hides it.
                fetchInProgress = true
                findViewById<ProgressBar>(R.id.user_goals_loading).visibility = View.VISIBLE
                runIfAuthenticated { token ->
                    userViewModel?.resetUserGoals(token)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Inflates the menu into the toolbar view itself instead of into the passed menu. Returning
     * true lets the menu be displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val toolbar = findViewById<Toolbar>(R.id.activity_user_goals_tool_bar)
        toolbar.inflateMenu(R.menu.user_goals_menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logCustomEvent(this, "goals_screen_viewed")
    }

    /**
     * Called by the edit dialog after goals are saved. It refetches so the screen shows the stored
     * values, and the fetch observer then hides the spinner.
     */
    override fun onGoalsUpdated() {
        findViewById<ProgressBar>(R.id.user_goals_loading).visibility = View.VISIBLE
        runIfAuthenticated { token ->
            userViewModel?.getUserGoals(token)
            fetchInProgress = true
        }
    }

    /**
     * Called after every successful fetch or reset. The three text values are shown as they come
     * from userGoals.
     */
    private fun updateUI() {
        findViewById<AppCompatTextView>(R.id.calorie_burn_total_calor_value).setText(userGoals?.userBurnGoals)
        findViewById<AppCompatTextView>(R.id.calorie_intake_total_calor_value).setText(userGoals?.userIntakeGoals)
        findViewById<AppCompatTextView>(R.id.water_goal_value).setText(userGoals?.waterGoal)

        setupMacroNutrientsChart(userGoals,findViewById(R.id.fragment_settings_calorie_macronutrients_chart))
        // Asks the system to rebuild the options menu, which runs onCreateOptionsMenu again.
        invalidateOptionsMenu()
    }

    /**
     * Rebuilds the whole chart configuration and data on every call. With setUsePercentValues,
     * slices show each macro's share of the total: carbs 200, protein 100 and fat 100 appear as
     * 50%, 25% and 25%.
     */
    private fun setupMacroNutrientsChart(userGoals: UserGoalsInfo?, chart: PieChart) {
        chart.setUsePercentValues(true)
        chart.description.isEnabled = false
        chart.dragDecelerationFrictionCoef = 0.95f
        chart.isDrawHoleEnabled = true
        chart.setHoleColor(Color.WHITE)
        chart.setTransparentCircleColor(Color.WHITE)
        chart.setTransparentCircleAlpha(110)
        chart.holeRadius = 58f
        chart.transparentCircleRadius = 58f
        chart.rotationAngle = 0f
        // enable rotation of the chart by touch
        chart.isRotationEnabled = true
        chart.isHighlightPerTapEnabled = true
        // The flag is cleared before animating, so a later call within the same activity instance
        // skips the 1500 ms animation.
        if (hasNotAnimatedYet) {
            hasNotAnimatedYet = false
            chart.animateY(1500, Easing.EaseInOutQuad)
        }
        chart.setDrawEntryLabels(false)

        // The entries are added as carbs, protein and fat, and this order must match the colors
        // list below. A null goal becomes a 0 slice.
        val entries: ArrayList<PieEntry> = ArrayList()
        entries.add(PieEntry(userGoals?.carbsGoal?.toFloat() ?: 0.0f,
            Hint.applicationContext.getString(R.string.lbl_carbs_abbr)))
        entries.add(PieEntry(userGoals?.proteinGoal?.toFloat() ?: 0.0f,
            Hint.applicationContext.getString(R.string.lbl_protein)))
        entries.add(PieEntry(userGoals?.fatGoal?.toFloat() ?: 0.0f, Hint.applicationContext.getString(R.string.lbl_fat)))

        // The empty label keeps the data set from adding a name to the legend. The legend shows
        // only the entry labels.
        val dataSet = PieDataSet(entries,"")

        dataSet.sliceSpace = 0f
        dataSet.selectionShift = 0f
        dataSet.valueLinePart1OffsetPercentage = 40.0f
        dataSet.valueLinePart1Length = 0.2f
        dataSet.valueLinePart2Length = 0.4f
        // Values are drawn outside their slices, but the connector lines are transparent, so only
        // the percentage text shows.
        dataSet.valueLineColor = ContextCompat.getColor(Hint.applicationContext, android.R.color.transparent)
        dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE

        val colors: ArrayList<Int> = ArrayList()
        colors.add(ContextCompat.getColor(Hint.applicationContext, R.color.carbs))
        colors.add(ContextCompat.getColor(Hint.applicationContext, R.color.protein))
        colors.add(ContextCompat.getColor(Hint.applicationContext, R.color.fat))

        dataSet.colors = colors


        val data = PieData(dataSet)
        data.setValueTextSize(12f)
        data.setValueTextColor(ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary))

        // Formats each value as a percentage of the chart's total, for example 50 becomes "50 %".
        data.setValueFormatter(PercentFormatter(chart))


        chart.data = data


        val l: com.github.mikephil.charting.components.Legend = chart.legend
        l.verticalAlignment = com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.CENTER
        l.orientation = com.github.mikephil.charting.components.Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.isEnabled = true
        l.form = com.github.mikephil.charting.components.Legend.LegendForm.CIRCLE

        // Forces a redraw so the new data and settings show even when no animation runs.
        chart.invalidate()
    }

    /**
     * Opens the edit dialog with the current goals. If no goals have loaded yet, it shows a
     * generic error toast and does nothing else.
     */
    fun launchEditGoalsFragment() {
        userGoals?.let {
            val fragment = EditGoalsFragment.newInstance(it)
            fragment.show(supportFragmentManager, null)
        } ?: run {
            Toast.makeText(
                Hint.applicationContext,
                Hint.applicationContext.getString(R.string.generic_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Closes the screen when the guardrail overlay is dismissed and Utils reports that no free
     * trial is active. Otherwise the user stays on the screen.
     */
    override fun onGuardrailDismissed() {
        if (!Utils.isGuardrailFreeTrialActive(this)) {
            finish()
        }
    }
}
