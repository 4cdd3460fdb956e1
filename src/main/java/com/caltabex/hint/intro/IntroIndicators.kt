/*
 * Draws a horizontal row of dot views for paging. The dot count comes from the layout attribute
 * when inflated, or from setIndicatorCount. updateIndicators rebuilds all dots in the unselected
 * style. selectCurrentPosition restyles them so one dot is highlighted and the rest are dimmed.
 */
package com.caltabex.hint.intro

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.caltabex.hint.R

class IntroIndicators : LinearLayout {

    private var indicatorCount = 0
    private var selectedPosition = 0

    /**
     * This constructor reads no attributes, so the row stays empty until setIndicatorCount is
     * called.
     */
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initIndicators(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initIndicators(context, attrs, defStyleAttr)
    }

    private fun initIndicators(context: Context, attrs: AttributeSet, defStyleAttr: Int) {
        context.obtainStyledAttributes(attrs,
                R.styleable.IntroIndicators, defStyleAttr, 0).apply {
            try {
                // Index 0 of the IntroIndicators styleable supplies the count, defaulting to 0,
                // which draws no dots.
                getInt(0, 0).let {
                    indicatorCount = it
                }
            } finally {
                recycle()
            }
        }
        updateIndicators()
    }

    /**
     * Converts dp to whole pixels by truncation. At density 2.0, 10 dp gives 20 px; at 1.5, 3 dp
     * gives 4.5, which truncates to 4.
     */
    private fun px(dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale).toInt()
    }

    private fun updateIndicators() {
        // Clears old dots so repeated calls replace the row rather than append to it, which also
        // drops any selection styling.
        removeAllViews()

        for (index in 0 until indicatorCount) {
            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(px(10f), px(10f)).apply {
                    setMargins(px(3f), px(3f), px(3f), px(3f))
                }
                setBackgroundResource(R.drawable.unselected_state_drawable)
            }.also {
                addView(it)
            }
        }
    }

    fun setIndicatorCount(count: Int) {
        indicatorCount = count
        updateIndicators()
    }

    fun selectCurrentPosition(position : Int) {
        // An out-of-range position is ignored and the current styling is kept. A valid position
        // sets the selected drawable at full alpha and the unselected drawable at 0.2 alpha on
        // every other dot.
        if (position in 0..indicatorCount) {
            selectedPosition = position
            for (index in 0 until indicatorCount) {
                val child  = getChildAt(index)
                if (index == selectedPosition) {
                    child.setBackgroundResource(R.drawable.selected_state_drawable)
                    child.alpha = 1f
                } else {
                    child.setBackgroundResource(R.drawable.unselected_state_drawable)
                    child.alpha = 0.2f
                }
            }
        }
    }

}
