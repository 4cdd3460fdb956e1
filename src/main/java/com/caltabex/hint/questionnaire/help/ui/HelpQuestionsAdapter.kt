/*
 * Feeds a flat list of headers and questions to a RecyclerView, picking the holder by item class
 * and using each holder's layout id as the view type.
 */
package com.caltabex.hint.questionnaire.help.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.questionnaire.help.model.HelpQuestion
import com.caltabex.hint.questionnaire.help.model.HelpSectionHeader

class HelpQuestionsAdapter(
    private val items: List<IHelpItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types come from getItemViewType; the -1 it returns for an unknown item class ends here
     * in an exception.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            HelpSectionHeaderViewHolder.type -> HelpSectionHeaderViewHolder(parent)
            HelpQuestionsViewHolder.type -> HelpQuestionsViewHolder(parent)
            else -> throw RuntimeException("Error Invalid Type")
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside the list bind nothing and leave the holder unchanged.
        val item = getItem(position) ?: return
        when (holder) {
            is HelpQuestionsViewHolder -> holder.bind(item as HelpQuestion)
            is HelpSectionHeaderViewHolder -> holder.bind(item as HelpSectionHeader)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is HelpSectionHeader -> HelpSectionHeaderViewHolder.type
        is HelpQuestion -> HelpQuestionsViewHolder.type
        else -> -1
    }

    /**
     * Returns null instead of throwing for a negative or too-large position.
     */
    private fun getItem(position: Int) =
        if (position in 0 until items.size) items[position] else null
}
