/*
 * Adapter for a fixed list of plan-day FAQ items, given once in the constructor and never changed.
 * View types are layout resource IDs: getItemViewType picks one from the item's class, and
 * onCreateViewHolder maps it to a help holder. onBindViewHolder then casts the item to match the
 * holder it receives.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.questionnaire.help.model.HelpQuestion
import com.caltabex.hint.questionnaire.help.model.HelpSectionHeader
import com.caltabex.hint.questionnaire.help.ui.HelpQuestionsViewHolder
import com.caltabex.hint.questionnaire.help.ui.HelpSectionHeaderViewHolder

class PlanDayFAQAdapter(
	private val items: List<IPlanDayInfoItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		// An unknown view type throws instead of producing a fallback holder.
		return when (viewType) {
			R.layout.layout_help_section_header_item -> HelpSectionHeaderViewHolder(parent)
			R.layout.layout_help_section_item -> HelpQuestionsViewHolder(parent)
			else -> throw RuntimeException("Error Invalid Type")
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// A position out of range yields null, and nothing is bound.
		getItem(position)?.let { dataItem ->
			when (holder) {
				is HelpQuestionsViewHolder -> {
					holder.bind(dataItem as HelpQuestion)
				}
				is HelpSectionHeaderViewHolder -> {
					holder.bind(dataItem as HelpSectionHeader)
				}
			}
		}
	}

	override fun getItemCount(): Int = items.size

	override fun getItemViewType(position: Int): Int {
		val dataItem = getItem(position)
		// Only HelpQuestion maps to a layout ID; every other item gets -1.
		return when (dataItem) {
			is HelpQuestion -> {
				R.layout.layout_help_section_item
			}
			else -> -1
		}
	}

	private fun getItem(position: Int): IPlanDayInfoItem? {
		// With three items, positions 0 to 2 return an item, and 3 or -1 return null.
		return if (position in 0 until items.size) {
			items[position]
		} else {
			null
		}
	}
}
