package com.caltabex.hint.log.suggestions

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R

/**
 * Vertical suggestion lists: half a margin above and below each item, so neighbours sit one
 * margin apart.
 */
class LogSuggestionItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val size = parent.context.resources.getDimensionPixelSize(R.dimen.margin_half)
        outRect.top = size / 2
        outRect.bottom = size / 2
    }
}
