package com.caltabex.hint.home.dashboard.ui.quickActions

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R

/**
 * Two-column grid: a quarter margin around each tile, so tiles sit half a margin apart.
 */
class QuickActionListItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val size = parent.context.resources.getDimensionPixelSize(R.dimen.margin_full) / 4
        outRect.set(size, size, size, size)
    }
}
