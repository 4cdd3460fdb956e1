/*
 * Shows a section title row in the help list, inflating its own layout, whose resource id also
 * serves as its view type for the adapter.
 */
package com.caltabex.hint.questionnaire.help.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.help.model.HelpSectionHeader

import kotlinx.android.extensions.LayoutContainer

class HelpSectionHeaderViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)),
    LayoutContainer {

    companion object {
        @LayoutRes
        private const val layout: Int = R.layout.layout_help_section_header_item
        const val type = layout
    }

    override val containerView: View?
        get() = itemView

    fun bind(helpSectionHeader: HelpSectionHeader) {
        // Only the title text is set; the holder keeps no reference to the bound item and has no
        // click handling.
        itemView.findViewById<TextView>(R.id.help_section_header).text = helpSectionHeader.sectionName
    }
}
