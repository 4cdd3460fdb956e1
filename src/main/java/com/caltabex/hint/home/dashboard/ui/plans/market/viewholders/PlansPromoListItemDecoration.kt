/*
 * Adds horizontal spacing around promo list items, chosen by view type. This works because each
 * holder uses its layout resource id as its view type. Small items get a full margin on both
 * sides. Large items get a full margin at the outer ends and half margins between neighbours, and
 * all other types get quarter margins between neighbours.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

class PlansPromoListItemDecoration: RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val size = parent.context.resources.getDimensionPixelSize(R.dimen.margin_full)
        // Without a layout manager or an adapter, the item gets no offsets.
        val position = parent.layoutManager?.getPosition(view) ?: return
        val count = parent.adapter?.itemCount ?: return
        if (parent.adapter?.getItemViewType(position) == R.layout.layout_plans_small_promo_item) {
            outRect.left = size
            outRect.right = size
        } else if (parent.adapter?.getItemViewType(position) == R.layout.layout_plans_large_promo_item) {
            // With `size` 16 px and three large items, the widths are 16/8, 8/8 and 8/16, so
            // neighbours sit 16 px apart. A single item only matches the position-0 branch and
            // gets a half right margin.
            if (position == 0)  {
                outRect.left = size
                outRect.right = size / 2
            } else if (position == count - 1) {
                outRect.right = size
                outRect.left = size / 2
            } else {
                outRect.right = size / 2
                outRect.left = size / 2
            }
        } else  {
            // With the same 16 px, other types get edges of 16 and 4 px, so neighbours sit 8 px
            // apart.
            if (position == 0)  {
                outRect.left = size
                outRect.right = size / 4
            } else if (position == count - 1) {
                outRect.right = size
                outRect.left = size / 4
            } else {
                outRect.right = size / 4
                outRect.left = size / 4
            }
        }
    }
}
