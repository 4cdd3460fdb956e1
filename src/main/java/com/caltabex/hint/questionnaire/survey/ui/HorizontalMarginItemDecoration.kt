package com.caltabex.hint.questionnaire.survey.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives every page of a ViewPager2 marginPx on its left and right, so the neighbouring page can
 * peek in beside it.
 */
class HorizontalMarginItemDecoration(private val marginPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = marginPx
        outRect.left = marginPx
    }
}
