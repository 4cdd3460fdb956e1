/*
 * Horizontal scroll view that detects when scrolling has come to rest: startScrollerTask records
 * scrollX and schedules a check every newCheck milliseconds until two readings match, then hands
 * the position to the listener's onScrollStopped.
 */
package com.caltabex.hint.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

class ObservableHorizontalScrollView @JvmOverloads constructor(context: Context,
                                                               attrs: AttributeSet? = null,
                                                               defStyleAttr: Int = 0) :
        HorizontalScrollView(context, attrs, defStyleAttr) {

    private var mOnScrollChangedListener: OnScrollChangedListener? = null
    private var initialPosition: Int = 0

    private val newCheck = 100

    fun setOnScrollChangedListener(l: OnScrollChangedListener) {
        mOnScrollChangedListener = l
    }

    private val scrollerTask = object : Runnable { override fun run() {
        val newPosition = scrollX
        // Equal readings 100 ms apart count as stopped; otherwise the current position becomes the
        // new baseline and the task reschedules itself.
        if (initialPosition - newPosition == 0) {
            // With no listener set, the stop is dropped and polling simply ends.
            mOnScrollChangedListener?.onScrollStopped(newPosition)
        } else {
            initialPosition = scrollX
            postDelayed(this, newCheck.toLong())
        }
    } }

    fun startScrollerTask() {
        initialPosition = scrollX
        postDelayed(scrollerTask, newCheck.toLong())
    }

    interface OnScrollChangedListener {
        fun onScrollStopped(newPosition: Int)
    }
}
