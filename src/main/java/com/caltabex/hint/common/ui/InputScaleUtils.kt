package com.caltabex.hint.common.ui

object InputScaleUtils {
        fun updateCurrentPosition(scrollView: ObservableHorizontalScrollView, scrollX: Int,
                                  maxValue: Float, minValue: Float, viewMultipleSize: Float): Int {
        /*
        * We need to divide the width of the ruler by the maximum and minimum value in order to find
        * the size of one unit and understand where to round the position of the scroll
         */
        val pxScale = scrollView.width.times(viewMultipleSize).toFloat().div(maxValue.minus(minValue))
        // For example, a width of 400, a scale of 3 and a range of 0..100 give 12 px per unit. A
        // scrollX of 100 then gives 8 + minValue.
        val value = scrollX.div(pxScale).toInt().plus(minValue.toInt())
         /*
        If the scroll stops in the second half of a unit the value is rounded up, otherwise down.
        The scroll position is then moved by the remainder so the ruler snaps to the chosen value.
         */
        val posRemind = scrollX.toFloat().rem(pxScale).toInt()
        // With 12 px per unit, a scrollX of 106 leaves a remainder of 10, which is more than 6, so
        // it scrolls forward 2 and returns 9. A scrollX of 100 leaves 4, so it scrolls back 4 and
        // returns 8.
        val scroll = if (posRemind > pxScale.div(2)) {
            scrollView.smoothScrollBy(pxScale.toInt().minus(posRemind), 0)
            value + 1
        } else {
            scrollView.smoothScrollBy(posRemind.times(-1), 0)
            value
        }
        // Capped at maxValue. No lower bound is applied.
        return if (scroll > maxValue) maxValue.toInt() else scroll
    }

    fun scrollToValue(scrollView: ObservableHorizontalScrollView, prevValue: Float, newValue: Float,
                      maxValue: Float, minValue: Float, multipleSize: Float) {
        // The value difference times the pixels per unit, truncated to whole pixels. A negative
        // difference scrolls left.
        val scroll = scrollView.width.times(multipleSize).div(maxValue.minus(minValue))
            .times(newValue.minus(prevValue)).toInt()
        scrollView.smoothScrollBy(scroll, 0)
    }
}
