package com.caltabex.hint.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.SeekBar
import com.caltabex.hint.R
import com.robinhood.ticker.TickerView

/**
 * Picks one of a list of values with a seek bar and shows the pick in a TickerView
 * (value_picker_current_pick), which callers read and set directly.
 */
class ValuePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.fragment_questionnaire_value_picker, this, true)
    }

    /**
     * Each seek bar step shows the value at that index and then calls onChange.
     */
    fun setupData(options: List<String>, onChange: () -> Unit) {
        val seekBar = findViewById<SeekBar>(R.id.value_picker_seek_bar)
        seekBar.max = (options.size - 1).coerceAtLeast(0)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && progress in options.indices) {
                    findViewById<TickerView>(R.id.value_picker_current_pick).text = options[progress]
                    onChange()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }
}
