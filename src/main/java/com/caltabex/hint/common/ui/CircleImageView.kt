/*
 * An image view that clips all its drawing to a circle. The circle is centred in the view and its
 * diameter is the shorter side. onSizeChanged rebuilds the clip path and onDraw applies it around
 * the normal image drawing.
 */
package com.caltabex.hint.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView clipped to the largest circle that fits its bounds.
 */
class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * The path is built once per size change and reused on every draw, so no path is allocated
     * while drawing.
     */
    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        // For a 200 x 100 view the circle is centred at (100, 50) with radius 50. The wider sides
        // are cut off, not squashed.
        clipPath.addCircle(w / 2f, h / 2f, minOf(w, h) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        // save and restore keep the clip local to the image drawing. Without them the clip would
        // stay on the canvas for later drawing.
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
