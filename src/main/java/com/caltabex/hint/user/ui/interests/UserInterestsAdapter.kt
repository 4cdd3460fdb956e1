/*
 * Shows each interest key as a selectable item and, on click, toggles it in a selection list the
 * caller owns and shares by reference. There is no exclusive option, so any number of keys can be
 * picked.
 */
package com.caltabex.hint.user.ui.interests

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.Utils

class UserInterestsAdapter(
    private val interests: List<String>,
    private val selectedInterests: MutableList<String>
) : RecyclerView.Adapter<InterestsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestsViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_flexbox_single_item, parent, false)
        return InterestsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: InterestsViewHolder, position: Int) {
        val item = interests[position]

        val string = Utils.getStringFromResource(holder.itemView.context, item)

        // Selection is set again on every bind because recycled views keep their previous item's
        // state.
        if(selectedInterests.contains(item)) {
            holder.itemView.isSelected = true
        } else {
            holder.itemView.isSelected = false
        }

        holder.itemView.setOnClickListener {
            // The view's own selected flag decides whether to add or remove, so it must match the
            // list, which the bind step above ensures.
            if(holder.itemView.isSelected == false) {
                holder.itemView.isSelected = true

                selectedInterests.add(item)
            }
            else {
                holder.itemView.isSelected = false

                selectedInterests.remove(item)
            }
        }

        holder.bind(string)
    }

    override fun getItemCount() = interests.size
}
