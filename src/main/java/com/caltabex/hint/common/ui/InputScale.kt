package com.caltabex.hint.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.caltabex.hint.R

/**
 * Values divisible by this get a long marker and a label; all others get a short marker. With a
 * minimum of 0, the labels fall on 0, 5, 10 and so on.
 */
private const val valueMultiplier = 5

/**
 * A graphical representation of the InputScale of input data, displayed as a ruler.
 */
class InputScale @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var minVal: Float = 0f
    private val minPadding = 8
    private val maxPadding = 19 // Shifts the label of the last value inward so it stays inside the ruler.
    private var maxVal: Float = 100f
    var hideValue: Float = -1f
        set(value) {
            field = value
            invalidate()
        }

    private val longScaleMarkerHeight =
        context.resources.getDimensionPixelSize(R.dimen.input_scale_long_marker_dimen)
    private val shortScaleMarkerHeight =
        context.resources.getDimensionPixelSize(R.dimen.input_scale_short_marker_dimen)
    private var paint: Paint? = null
    private var textPaint: Paint? = null

    init {
        paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.scale_text_color)
            strokeWidth = 2f
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
        }
        textPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.scale_text_color)
            isAntiAlias = true
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }
        invalidate()
    }

    /**
     * maxValue must be greater than minValue, because onDraw divides the width by their
     * difference. Returns this so calls can be chained.
     */
    fun setMinMaxValue(minValue: Float, maxValue: Float): InputScale {
        minVal = minValue
        maxVal = maxValue
        invalidate()
        return this
    }

    /*
    * Draw a ruler based on the values of minimum and maximum input data.
     */
    override fun onDraw(canvas: Canvas) {
        /*
        * Number of pixels per one unit of value:
        * width / (Max Value - Min Value).
         */
        val multipleSpace = measuredWidth.div(maxVal.minus(minVal))
        // The labels are drawn with their baseline at measuredHeight, so this leaves 80 px under
        // the markers for the text.
        val baseY = measuredHeight.minus(80) // baseline of the markers, the labels are drawn below it
        // at the beginning of the ruler we set a long mark
        paint?.let { p ->
            canvas.drawLine(
                0f,
                baseY.minus(longScaleMarkerHeight).toFloat(),
                0f,
                baseY.toFloat(), p
            )
        }
        // One marker per whole unit, from i = 0 to maxVal - minVal inclusive. For example, with
        // min 40, max 60 and a width of 600 px there are 30 px per unit and 21 markers at x = 0,
        // 30, …, 600.
        var i = 0
        while (i <= maxVal.minus(minVal)) {
            val x = multipleSpace.times(i)
            // minVal is truncated, so a fractional minimum shifts the labels down to whole
            // numbers.
            val value = i.plus(minVal).toInt()
            // Kotlin's mod takes the sign of the divisor, so negative multiples of 5 such as -5
            // are also treated as long marks.
            if (value.mod(valueMultiplier) == 0) {
                paint?.let { p ->
                    with(p) {
                        // The paint is shared by every marker, so its colour is set again each
                        // time. Otherwise the highlight colour would carry over to the following
                        // markers.
                        color = when (value) {
                            hideValue.toInt() -> ContextCompat.getColor(
                                context,
                                R.color.colorPrimary
                            )
                            else -> ContextCompat.getColor(context, R.color.scale_text_color)
                        }
                        // every fifth value gets a long dash and a label
                        canvas.drawLine(
                            x,
                            baseY.minus(longScaleMarkerHeight).toFloat(),
                            x,
                            baseY.toFloat(), p
                        )
                    }
                }
                // The value equal to hideValue (after toInt) is drawn in the primary colour with
                // no label.
                textPaint?.let { tp ->
                    if (value == hideValue.toInt()) return@let
                    canvas.drawText(
                        value.toString(),
                        when (value) {
                            minVal.toInt() -> x.plus(minPadding)
                            maxVal.toInt() -> x.minus(maxPadding)
                            else -> x
                        },
                        measuredHeight.toFloat(),
                        tp
                    )
                }
            } else {
                // if not, just draw small dash
                paint?.let { p ->
                    p.color =
                        if (value == hideValue.toInt())
                            ContextCompat.getColor(context, R.color.colorPrimary)
                        else
                            ContextCompat.getColor(context, R.color.scale_text_color)
                    canvas.drawLine(
                        x,
                        baseY.minus(shortScaleMarkerHeight).toFloat(),
                        x,
                        baseY.toFloat(),
                        p
                    )
                }
            }
            i++
        }
        // at the end of the ruler we set a long mark
        paint?.let { p ->
            canvas.drawLine(
                measuredWidth.toFloat(),
                baseY.minus(longScaleMarkerHeight).toFloat(),
                measuredWidth.toFloat(), baseY.toFloat(),
                p
            )
        }
        super.onDraw(canvas)
    }
}
