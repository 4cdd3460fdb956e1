/*
 * Shows a three-step tutorial as its own activity: launchActivity packs the formatted calorie text
 * and the goal string into the intent, onCreate fills two text views from them, and each Next
 * button hides the current step and reveals the following one until the last closes the screen.
 */
package com.caltabex.hint.tutorial.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.caltabex.hint.R

class TutorialDialog : AppCompatActivity() {
    companion object {
        private const val EXTRA_FORMATTED_STRING = "EXTRA_FORMATTED_STRING"
        private const val EXTRA_GOAL_STRING = "EXTRA_GOAL_STRING"

        /**
         * Starts the activity from the given context; the two values travel only as intent extras,
         * so nothing is shared in memory.
         */
        fun launchActivity(context: Context, formattedCalorieString: CharSequence, goalString: String) {
            val intent = Intent(context, TutorialDialog::class.java)

            intent.putExtra(EXTRA_FORMATTED_STRING, formattedCalorieString)
            intent.putExtra(EXTRA_GOAL_STRING, goalString)

            context.startActivity(intent)
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_tutorial_screen)

        // Read with getCharSequenceExtra to match the CharSequence overload used in
        // launchActivity.
        findViewById<TextView>(R.id.tutorial_goal_text).text = intent.getCharSequenceExtra(EXTRA_FORMATTED_STRING)
        findViewById<TextView>(R.id.title1).text = getString(R.string.your_goal_kcal, intent.getStringExtra(EXTRA_GOAL_STRING))

        val dialog = this
        findViewById<TextView>(R.id.next1).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.tutorial_container1).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.tutorial_container2).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.next2).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.tutorial_container2).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.tutorial_container3).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.next3).setOnClickListener {
            // Finishing returns to whatever started the tutorial; there is no step going
            // backwards.
            dialog.finish()
        }
    }

}
