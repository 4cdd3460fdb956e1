package com.caltabex.hint.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.caltabex.hint.R

/*
* A graphical ruler with the ability to choose the value of the input data (could be
* used for, for example, height, weight etc)
 */
class InputScalePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    /**
     * This is the value the ruler was last scrolled to. Scrolling is relative, so later moves are
     * measured from here.
     */
    private var currentValue: Float = 0f
    private var minValue = 0f
    private val scaleCurrentValueArrowLength =
        context.resources.getDimensionPixelSize(R.dimen.input_scale_current_marker_dimen)
    private var maxValue = 100f
    private var viewMultipleSize = 3f
    private val paint = Paint()
    private val path = Path()

    var scrollView: ObservableHorizontalScrollView? = null
    private var startPadding: View? = null
    private var endPadding: View? = null
    private var ruler: InputScale? = null

    val scale: Float
        get() = viewMultipleSize

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.InputScalePicker, defStyleAttr, 0)
        try {
            // Reads the first attribute of R.styleable.InputScalePicker. It defaults to a ruler
            // three times the width of this view.
            viewMultipleSize = ta.getFloat(0, 3f)
        } finally {
            ta.recycle()
        }
        // current value marker settings
        paint.apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            strokeWidth = 2f
            style = Paint.Style.FILL_AND_STROKE
        }
        scrollView = ObservableHorizontalScrollView(context).apply {
            this.isHorizontalScrollBarEnabled = false
        }
        addView(scrollView)
        val container = LinearLayout(context)
        scrollView?.addView(container)
        // padding on both sides lets both ends of the ruler reach the center
        startPadding = View(context)
        endPadding = View(context)
        ruler = InputScale(context)
        container.addView(ruler)
        // Inserted at index 0, so the order is startPadding, ruler, endPadding.
        container.addView(startPadding, 0)
        container.addView(endPadding)

        // Before the first layout the width is 0, so any scroll distance would be 0. The listener
        // waits for a non-zero width and then scrolls from offset 0 by currentValue units.
        viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // ZERO CHECK
                scrollView?.let {
                    if (width == 0) return@let
                    InputScaleUtils.scrollToValue(
                        it, 0f, currentValue, maxValue, minValue,
                        viewMultipleSize
                    )
                    // only needed once, after the view got its width
                    viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    fun setHideValue(hideValue: Float) {
        ruler?.let { it.hideValue = hideValue }
    }

    fun setMaxValue(min: Float, max: Float) {
        minValue = min
        maxValue = max
        ruler?.setMinMaxValue(min, max)
    }

    fun setCurrentValue(value: Float) {
        // Calls made before layout only store currentValue; the layout listener scrolls to it.
        if (width == 0) {
            currentValue = value
            return
        }
        scrollView?.let {
            InputScaleUtils.scrollToValue(it, currentValue, value, maxValue,
                minValue, viewMultipleSize)
            // Stored only after scrolling, so the next call moves by the difference between the
            // old and new values.
            currentValue = value
        }

    }

    fun setOnScrollChangedListener(onScrollChangedListener: ObservableHorizontalScrollView.OnScrollChangedListener) {
        scrollView?.setOnScrollChangedListener(onScrollChangedListener)
    }

    /**
     * Draws a triangle at the bottom centre. Its base is 2 × scaleCurrentValueArrowLength wide and
     * its tip points up.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // draws the marker of the current scroll position on the screen
        path.reset()
        path.moveTo(
            (width / 2).toFloat() - scaleCurrentValueArrowLength,
            height.toFloat()
        )
        path.lineTo(
            width / 2f,
            height.toFloat() - scaleCurrentValueArrowLength
        )
        path.lineTo(
            (width / 2).toFloat() + scaleCurrentValueArrowLength,
            height.toFloat()
        )
        canvas.drawPath(path, paint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // add padding to start and end of ruler, to make possible to scroll friendly to 0 and maximum
            startPadding?.layoutParams?.run {
                // Half the width lets the first and last ruler positions line up under the centre
                // marker.
                width = this@InputScalePicker.width / 2
            }
            // Reassigning the layout params makes the change take effect at the next layout pass.
            startPadding?.layoutParams = startPadding?.layoutParams
            // For example, a 400 px wide picker with a scale of 3 gives a 1200 px ruler.
            ruler?.layoutParams?.run {
                // the ruler is viewMultipleSize times as wide as this view
                width = (this@InputScalePicker.width * viewMultipleSize).toInt()
            }
            ruler?.layoutParams = ruler?.layoutParams
            ruler?.invalidate()
            endPadding?.layoutParams?.run {
                width = this@InputScalePicker.width / 2
            }
            endPadding?.layoutParams = endPadding?.layoutParams
            invalidate()
        }
    }
}
