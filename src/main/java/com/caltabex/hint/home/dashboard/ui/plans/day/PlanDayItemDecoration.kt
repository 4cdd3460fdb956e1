/*
 * Spaces and separates the plan list. getItemOffsets picks each item's top and bottom offsets from
 * its own view type and those of its neighbours. onDrawOver draws a full-width line over every
 * header except the one at adapter position 0. View types are compared against layout resource
 * ids, so the adapter must report those ids as its view types.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R

class PlanDayItemDecoration(
    context: Context
) : RecyclerView.ItemDecoration() {

    /**
     * Base spacing; every offset below is a fraction or multiple of it.
     */
    private val margin: Int = context.resources.getDimensionPixelSize(R.dimen.margin_full)

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4F
        color = ContextCompat.getColor(context, R.color.item_divider)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // With no layout manager, no adapter or a position outside the item count, the offsets
        // stay as super left them.
        val layoutManager = parent.layoutManager ?: return
        val adapter = parent.adapter ?: return
        val position = layoutManager.getPosition(view)
        if(position >= adapter.itemCount) return

        val viewType = adapter.getItemViewType(position)
        if(viewType == RecyclerView.NO_POSITION) return

        val nextPosition = position + 1
        val nextViewType = if (nextPosition < adapter.itemCount) {
            adapter.getItemViewType(nextPosition)
        } else {
            RecyclerView.NO_POSITION
        }
        val nextNextPosition = position - 1
        val previousViewType = if (nextNextPosition >= 0) {
            adapter.getItemViewType(nextNextPosition)
        } else {
            RecyclerView.NO_POSITION
        }
        val previousPreviousPosition = position - 2
        val previousPreviousViewType = if (previousPreviousPosition >= 0) {
            adapter.getItemViewType(previousPreviousPosition)
        } else {
            RecyclerView.NO_POSITION
        }


        // With a 32px margin, a recipe followed by a header gets bottom -16, which pulls the
        // header up; every other item gets 8.
        outRect.bottom = if (
            viewType == R.layout.suggestions_item_recipe_layout
            && nextViewType == R.layout.layout_plan_day_header
        ) {
            -(margin / 2)
        } else {
            margin / 4
        }
        outRect.top = when {
            // With a 32px margin, the first item gets -56 and headers get 0. Other items get 8, or
            // 6 (32/5 in integer division) when a header is one or two positions above.
            position == 0 -> -(margin * 1.75).toInt()
            viewType == R.layout.layout_plan_day_header -> 0
            viewType != R.layout.layout_plan_day_header && (previousViewType != R.layout.layout_plan_day_header && previousPreviousViewType != R.layout.layout_plan_day_header) -> margin / 4
            else -> {
                // One of the two items above is a header: use a smaller top margin.
                margin / 5
            }
        }
        // Horizontal offsets are always zero, so items use the full width.
        outRect.left = 0
        outRect.right = 0
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val childPosition = parent.getChildAdapterPosition(child)
            val adapter = parent.adapter
            // Children with NO_POSITION (-1) and the first header are skipped; the line runs
            // across the whole canvas width at the child's top edge.
            if (adapter != null && childPosition >= 0 && adapter.getItemViewType(childPosition) == R.layout.layout_plan_day_header && childPosition > 0) {
                val startX = 0F
                val startY = child.top.toFloat()
                val endX = c.width.toFloat()
                val endY = child.top.toFloat()
                c.drawLine(startX, startY, endX, endY, paint)
            }
        }

    }

}
