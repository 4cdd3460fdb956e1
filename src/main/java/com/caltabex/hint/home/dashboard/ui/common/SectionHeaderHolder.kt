/*
 * Binds a SectionHeader to a header row, showing an action label and forwarding its taps to an
 * optional listener only when the model has one.
 */
package com.caltabex.hint.home.dashboard.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_section_header.view.*

class SectionHeaderHolder(parent: ViewGroup, private val listener: ISectionHeaderListener? = null) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layout, parent, false)
    ), LayoutContainer {
    companion object {
        private const val layout: Int = R.layout.layout_section_header
        const val type = layout
    }

    override val containerView: View?
        get() = itemView

    fun bind(model: SectionHeader) {
        itemView.section_header_lbl.text = model.headerName

        // When there is an action label, the remote-config blog title for headerName replaces the
        // text set just above.
        if (model.actionLabel != null) {
            itemView.section_header_lbl.text = FirebaseRemoteConfigManager.getTitleForBlog(model.headerName)
            itemView.section_header_view_all_lbl.text = model.actionLabel
            itemView.section_header_view_all_lbl.visibility = View.VISIBLE
            itemView.section_header_view_all_lbl.setOnClickListener {
                // adapterPosition is read when the tap happens, not when the row is bound.
                listener?.onSectionHeaderActionLabelClicked(model, adapterPosition)
            }
        } else {
            itemView.section_header_view_all_lbl.visibility = View.GONE
            // Clearing the listener stops a recycled row from keeping an earlier header's click
            // handler.
            itemView.section_header_view_all_lbl.setOnClickListener(null)
        }
    }

}
