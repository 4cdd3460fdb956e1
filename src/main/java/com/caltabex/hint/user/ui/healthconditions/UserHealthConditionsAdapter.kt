/*
 * Shows each health-condition key as a selectable item and, on click, toggles that key in a
 * selection list the caller owns. The list is shared by reference, so each click changes the same
 * list the owning fragment later saves and reports. The "none" key is exclusive: choosing it
 * clears every other pick, and choosing any other item drops "none".
 */
package com.caltabex.hint.user.ui.healthconditions

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.Utils

class UserHealthConditionsAdapter(
    private val healthConditions: List<String>,
    private val selectedHealthConditions: MutableList<String>
) : RecyclerView.Adapter<HealthConditionsViewHolder>() {

    /**
     * Holds the last holder bound for "none", so picking another item can unselect it in place
     * without a full rebind.
     */
    private var noneViewHolder: HealthConditionsViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthConditionsViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_flexbox_single_item, parent, false)
        return HealthConditionsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: HealthConditionsViewHolder, position: Int) {
        val item = healthConditions[position]

        val string = Utils.getStringFromResource(holder.itemView.context, item)

        holder.itemView.isSelected = selectedHealthConditions.contains(item) // Set initial state

        if (item == "none") {
            noneViewHolder = holder
            holder.itemView.isSelected = selectedHealthConditions.contains("none") // Set initial state
        }

        holder.itemView.setOnClickListener {
            if (item == "none") {
                // Clearing and then adding leaves exactly ["none"], and the full refresh then
                // unselects every other visible item.
                selectedHealthConditions.clear()
                selectedHealthConditions.add("none")
                notifyDataSetChanged()
            } else {
                // With ["none"] selected, tapping another item removes "none" first and then adds
                // that item, which leaves a one-item list.
                if (selectedHealthConditions.contains("none")) {
                    selectedHealthConditions.remove("none")
                    noneViewHolder?.itemView?.isSelected = false
                }
                // Handle selection for other health conditions
                if (selectedHealthConditions.contains(item)) {
                    selectedHealthConditions.remove(item)
                    holder.itemView.isSelected = false
                } else {
                    selectedHealthConditions.add(item)
                    holder.itemView.isSelected = true
                }
            }
        }

        holder.bind(string)
    }


    override fun getItemCount() = healthConditions.size
}
