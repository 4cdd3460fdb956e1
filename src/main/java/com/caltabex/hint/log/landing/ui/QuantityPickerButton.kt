/*
 * A compound view that shows a numeric count in a TickerView, with increment and decrement
 * controls and a dialog for typing a value. The ticker text is the working state. Each user action
 * rewrites it, parses it back as a Float and posts that Float to currentPickerData for observers.
 * A count at or below zero collapses the view into abbreviated mode, which hides the decrement
 * control and the count. The setupData overloads set the character list, the initial text and the
 * mode from a caller's count.
 */
package com.caltabex.hint.log.landing.ui

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.R
import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView

class QuantityPickerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * User actions update this through postValue, so observers get the value asynchronously;
     * setupData(Float) sets it synchronously, and setupData(Float, Boolean) leaves it untouched.
     */
    val currentPickerData: MutableLiveData<Float> = MutableLiveData()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_quantity_picker, this) as ViewGroup

        // For example, "2.0" becomes "3.0"; incrementing always leaves abbreviated mode.
        findViewById<TextView>(R.id.quantity_picker_increment).setOnClickListener {
            findViewById<TickerView>(R.id.quantity_picker_current_pick).setText(
                (findViewById<TickerView>(R.id.quantity_picker_current_pick).text.toFloat() + 1).toString()
            )
            moveToAbbreviatedMode(false)
            currentPickerData.postValue(findViewById<TickerView>(R.id.quantity_picker_current_pick).text.toFloat())
        }

        // Tapping the count opens a dialog whose Ok button hands the typed value to
        // confirmUserInput.
        findViewById<TickerView>(R.id.quantity_picker_current_pick).setOnClickListener {
            AlertDialog.Builder(context)
                .setView(R.layout.quantity_picker_user_input)
                .setPositiveButton("Ok") { di, which ->
                    confirmUserInput(di, which)
                }.show()
        }

        findViewById<TextView>(R.id.quantity_picker_decrement).setOnClickListener {
            val tickerText = findViewById<TickerView>(R.id.quantity_picker_current_pick).text
            val currentValue = tickerText.toFloat()
            // The text only drops while the value is above zero: 1.0 becomes 0.0, while 0.0 stays
            // 0.0.
            if (currentValue > 0f) {
                findViewById<TickerView>(R.id.quantity_picker_current_pick).setText(
                    (findViewById<TickerView>(R.id.quantity_picker_current_pick).text.toFloat() - 1).toString()
                )
            }

            // Uses the value from before the decrement, so pressing at 1.0 (result 0.0) collapses
            // the view, and so does pressing at 0.0.
            if (currentValue - 1 <= 0f) {
                moveToAbbreviatedMode(true)
            }
            currentPickerData.postValue(findViewById<TickerView>(R.id.quantity_picker_current_pick).text.toFloat())
        }
    }

    private fun confirmUserInput(di: DialogInterface, i: Int) {
        val dialog = di as? AlertDialog
        val userInput = dialog?.findViewById<EditText>(R.id.quantity_picker_user_input)
        // Empty or unparsable input leaves the ticker unchanged, but the current value is still
        // re-posted and the dialog is dismissed.
        val quantity = userInput?.text?.toString()?.toFloatOrNull()
        quantity?.let {
            findViewById<TickerView>(R.id.quantity_picker_current_pick).setText(it.toString())
        }
        currentPickerData.postValue(findViewById<TickerView>(R.id.quantity_picker_current_pick).text.toFloat())
        di.dismiss()
    }

    fun setupData(currentCount: Float) {
        currentPickerData.value = currentCount
        findViewById<TickerView>(R.id.quantity_picker_current_pick).setCharacterLists(TickerUtils.provideNumberList())
        findViewById<TickerView>(R.id.quantity_picker_current_pick).setText(currentCount.toString())
        // Exactly zero starts abbreviated; any other count shows the decrement control and the
        // count.
        if (currentCount == 0f) {
            moveToAbbreviatedMode(true)
        } else {
            moveToAbbreviatedMode(false)
        }
        invalidate()
    }

    /**
     * With show false, the displayed text is one less than currentCount (3.0 shows "2.0") and the
     * view is abbreviated regardless of the count; a count of 0 always shows "0".
     */
    fun setupData(currentCount: Float, show: Boolean) {
        findViewById<TickerView>(R.id.quantity_picker_current_pick).setCharacterLists(TickerUtils.provideNumberList())
        findViewById<TickerView>(R.id.quantity_picker_current_pick).setText(
            when {
                currentCount == 0f -> "0"
                !show -> (currentCount - 1).toString()
                else -> currentCount.toString()
            }
        )
        if (!show) {
            moveToAbbreviatedMode(true)
        } else {
            moveToAbbreviatedMode(false)
        }
        invalidate()
    }

    /**
     * Entering abbreviated mode always hides both views. Leaving it acts only if decrement is
     * currently hidden, so repeated calls with false change nothing.
     */
    private fun moveToAbbreviatedMode(abbreviatedMode: Boolean) {
        if (abbreviatedMode) {
            findViewById<TextView>(R.id.quantity_picker_decrement).isEnabled = false
            findViewById<TextView>(R.id.quantity_picker_decrement).visibility = GONE
            findViewById<TickerView>(R.id.quantity_picker_current_pick).visibility = GONE
        } else if (findViewById<TextView>(R.id.quantity_picker_decrement).visibility == GONE) {
            findViewById<TextView>(R.id.quantity_picker_decrement).isEnabled = true
            findViewById<TextView>(R.id.quantity_picker_decrement).visibility = VISIBLE
            findViewById<TickerView>(R.id.quantity_picker_current_pick).visibility = VISIBLE
        }
    }
}
