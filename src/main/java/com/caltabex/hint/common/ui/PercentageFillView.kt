/*
 * Draws a progress indicator as either a ring arc or a horizontal bar, chosen once at construction
 * from the orientation attribute. The constructor reads attributes and dimension resources into
 * radius and strokeSize, and configures two stroke paints that both draw paths share. onDraw then
 * picks a path based on orientation. The fill comes only from setFilledPercentage, and each draw
 * path scales that value differently.
 */
package com.caltabex.hint.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.caltabex.hint.R

class PercentageFillView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var percentageFilled = 0f
    private val backgroundPaint = Paint()
    private val percentagePaint = Paint()
    private val overPaint = Paint()
    /**
     * This is -1 only until init runs; the attribute default makes it LinearLayout.VERTICAL when
     * the attribute is unset.
     */
    private var orientation = -1
    private var ovalRect: RectF? = null
    private var radius = 0f
    private var strokeSize = 0f

    init {
        context.obtainStyledAttributes(attrs, R.styleable.PercentageFillView, defStyleAttr, 0).apply {
            // Styleable indices: 0 = radius, 1 = orientation
            radius = getDimensionPixelSize(0, radius.toInt()).toFloat()
            orientation =
                getInt(1, LinearLayout.VERTICAL)
            recycle()
        }

        strokeSize = if (orientation == LinearLayout.VERTICAL) {
            context?.resources?.getDimension(R.dimen.percentage_view_stroke_width) ?: 0f
        } else {
            context?.resources?.getDimension(R.dimen.percentage_view_horisontal_stroke_width) ?: 0f
        }

        // In horizontal mode the attribute radius is discarded and replaced by the corner radius
        // resource used for the bar's rounded ends.
        radius = if (orientation == LinearLayout.VERTICAL) {
            radius
        } else {
            context?.resources?.getDimension(R.dimen.percentage_view_horizontal_radius) ?: 0f
        }

        backgroundPaint.apply {
            color = ContextCompat.getColor(context, R.color.percentage_view_background)
            style = Paint.Style.STROKE
            strokeWidth = strokeSize
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        percentagePaint.apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.STROKE
            strokeWidth = strokeSize
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
    }

    fun setFilledPercentage(percentageFilled: Float) {
        this.percentageFilled = percentageFilled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The value 1 is LinearLayout.VERTICAL, so vertical mode draws the ring and any other
        // orientation draws the bar.
        if (orientation == 1) {
            drawCircularProgress(canvas)
        } else {
            drawHorizontalProgress(canvas)
        }
    }

    private fun drawHorizontalProgress(canvas: Canvas) {
        canvas.drawRoundRect(
            0f,
            0f,
            measuredWidth.toFloat(),
            strokeSize,
            radius,
            radius,
            backgroundPaint
        )

        // The fill width is multiplied by the raw value, so here it is read as a fraction: a width
        // of 200 and a value of 0.5 draw a bar 100 px long.
        canvas.drawRoundRect(
            0f,
            0f,
            measuredWidth.toFloat() * percentageFilled,
            strokeSize,
            radius,
            radius,
            percentagePaint
        )
    }

    private fun drawCircularProgress(canvas: Canvas) {
        // The centre is at half the width on both axes, using integer division of width.
        canvas.drawCircle(
            (width / 2).toFloat(),
            (width / 2).toFloat(),
            radius,
            backgroundPaint
        )

        // The rect is built on the first draw from the width and radius at that moment, and is
        // reused on later draws.
        ovalRect = ovalRect ?: RectF(
            width / 2 - radius,
            width / 2 - radius,
            width / 2 + radius,
            width / 2 + radius
        )

        // The arc starts at -90 degrees (the top) and sweeps clockwise; here the value is read as
        // 0 to 100, so 25 gives a 90 degree quarter arc.
        canvas.drawArc(
            ovalRect!!,
            -90f,
            (percentageFilled * 360f / 100),
            false,
            percentagePaint
        )
    }
}
