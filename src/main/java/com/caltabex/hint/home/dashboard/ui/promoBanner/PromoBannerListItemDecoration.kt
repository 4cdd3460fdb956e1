package com.caltabex.hint.home.dashboard.ui.promoBanner

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R

/**
 * Horizontal banner list: the full margin at the outer edges and half a margin between banners.
 */
class PromoBannerListItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val size = parent.context.resources.getDimensionPixelSize(R.dimen.margin_full)
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: return
        outRect.left = if (position == 0) size else size / 4
        outRect.right = if (position == count - 1) size else size / 4
    }
}
