/*
 * Adds margins around each list item depending on the layout manager's orientation.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R

class ArticlesItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val marginInPx = parent.context.resources.getDimensionPixelSize(R.dimen.margin_full)
        // With no layout manager or no adapter, no offsets are set.
        val layoutManager = parent.layoutManager ?: return
        val pos = layoutManager.getPosition(view)
        val indexCheck =
                parent.adapter?.itemCount
                        ?: return
        if (layoutManager.canScrollVertically()) {
            outRect.apply {
                left = marginInPx
                right = marginInPx
                // Any non-negative position gets a top margin, so in a vertical list the gap
                // between items is one top margin, and only the last item also gets a bottom
                // margin.
                if (pos >= 0) {
                    top = marginInPx
                }
                if (pos == indexCheck - 1) {
                    bottom = marginInPx
                }
            }
        } else {
            // With a single item, position 0 is also the last index, but this first branch wins,
            // so that item gets no right margin.
            if (pos == 0) {
                outRect.left = parent.context.resources.getDimensionPixelSize(R.dimen.margin_full)
            } else if (pos == indexCheck - 1) {
                outRect.right = parent.context.resources.getDimensionPixelSize(R.dimen.margin_full)
            }
            // Every item after the first also gets a left margin. With 3 items, all three have a
            // left margin and only item 2 has a right margin.
            if (pos > 0) {
                outRect.left = marginInPx
            } else {
                outRect.top = 0
            }
        }
    }

}
