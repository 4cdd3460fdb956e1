/*
 * Shows health-condition codes as selectable chips and keeps the chosen codes in a mutable list
 * that is written back to the onboarding view model's profile. The code "none" is exclusive.
 * Tapping it clears every other choice and rebinds all rows. Tapping any other chip removes "none"
 * and toggles that chip. The view holder bound to "none" is kept so its highlight can be cleared
 * at once without rebinding.
 */
package com.caltabex.hint.user.ui.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.ui.healthconditions.HealthConditionsViewHolder
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel

class HealthConditionsAdapter(private val itemList: List<String>, private val onboardingViewModel: OnboardingViewModel?) :
    RecyclerView.Adapter<HealthConditionsViewHolder>() {
    /**
     * Starts from the profile's saved conditions, or from ["none"] when there is no view model,
     * profile or saved list.
     */
    private val selectedHealthConditions = onboardingViewModel?.userProfile?.healthConditions?.toMutableList() ?: mutableListOf("none")
    private var noneViewHolder: HealthConditionsViewHolder? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthConditionsViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_flexbox_single_item,
            parent, false
        )
        return HealthConditionsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: HealthConditionsViewHolder, position: Int) {
        val healthCondition = itemList[position]
        val healthConditionDisplay = Utils.getStringFromResource(holder.itemView.context, healthCondition )
        holder.itemView.isSelected = selectedHealthConditions.contains(healthCondition)
        if(healthCondition == "none") {
            // Kept so that a tap on another chip can unhighlight "none" directly; it points at
            // whichever holder last bound that row.
            noneViewHolder = holder
            holder.itemView.isSelected = selectedHealthConditions.contains("none")
            // Runs on every bind of the "none" row, so the default ["none"] reaches the profile
            // even if the user never taps a chip.
            onboardingViewModel?.userProfile?.healthConditions = selectedHealthConditions
        }
        holder.itemView.setOnClickListener {
            if(healthCondition == "none") {
                selectedHealthConditions.clear()
                selectedHealthConditions.add("none")
                // Every other chip may have been highlighted, so all rows are rebound and each
                // takes its state from the list again.
                notifyDataSetChanged()
            }
            else {
                if(selectedHealthConditions.contains("none")) {
                    selectedHealthConditions.remove("none")
                    noneViewHolder?.itemView?.isSelected = false
                }
                // If the user deselects the only remaining condition, the list becomes empty;
                // "none" is not added back.
                if (selectedHealthConditions.contains(healthCondition)) {
                    selectedHealthConditions.remove(healthCondition)
                    holder.itemView.isSelected = false
                }
                else {
                    selectedHealthConditions.add(healthCondition)
                    holder.itemView.isSelected = true
                }
            }
            onboardingViewModel?.userProfile?.healthConditions = selectedHealthConditions
        }
       holder.bind(healthConditionDisplay)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Returns the selected codes, not the full item list passed to the constructor.
     */
    fun getItemList(): List<String> {
        return selectedHealthConditions
    }
}
