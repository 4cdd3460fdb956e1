/*
 * Row holder for the call-to-action button: bind shows the model's title and routes taps to the
 * required listener, which receives no arguments.
 */
package com.caltabex.hint.home.dashboard.ui.explore

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

class ExploreMoreButtonViewHolder(parent: ViewGroup, private val listener: IExploreMoreButtonListener) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layout, parent, false)
    ) {

    /**
     * Looked up once at construction and reused on every bind.
     */
    private val textView: TextView = itemView.findViewById(R.id.explore_more_button)

    companion object {
        private const val layout: Int = R.layout.item_explore_more_button
        const val type = layout
    }

    fun bind(model: ExploreMoreButtonItem) {
        textView.text = model.ctaTitle
        textView.setOnClickListener {
            listener.onExploreMoreButtonClicked()
        }
    }
}
