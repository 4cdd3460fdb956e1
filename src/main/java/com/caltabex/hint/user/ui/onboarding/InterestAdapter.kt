/*
 * Shows interest codes as toggleable chips and records the selection in the onboarding view
 * model's profile. Each bind sets the chip's highlight from the selected list and installs a click
 * listener. The listener flips the highlight, adds or removes the code, and assigns the list back
 * to the profile.
 */
package com.caltabex.hint.user.ui.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.ui.interests.InterestsViewHolder
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel

class InterestAdapter(private val itemList: List<String>, private val onboardingViewModel: OnboardingViewModel?) :
    RecyclerView.Adapter<InterestsViewHolder>() {
    /**
     * Starts from the profile's saved interests, or from an empty list when there is none.
     */
    private var selectedInterests: MutableList<String> = onboardingViewModel?.userProfile?.interests?.toMutableList() ?: mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestsViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_flexbox_single_item,
            parent, false
        )
        return InterestsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: InterestsViewHolder, position: Int) {
        val interest = itemList[position]
        val interestDisplay = Utils.getStringFromResource(holder.itemView.context, interest )
        holder.itemView.isSelected = selectedInterests.contains(interest)
        holder.itemView.setOnClickListener {
            // The toggle reads the view's selected flag, not the list; the bind has just set that
            // flag from the list, so the two agree.
            if(!holder.itemView.isSelected) {
                holder.itemView.isSelected = true
                selectedInterests.add(interest)
            } else {
                holder.itemView.isSelected = false
                selectedInterests.remove(interest)
            }
            // Written after every tap, so the profile always holds the current selection.
            onboardingViewModel?.userProfile?.interests = selectedInterests
        }
       holder.bind(interestDisplay)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
    /**
     * Returns the chosen interests, not the full item list.
     */
    fun getItemList(): List<String> {
        return selectedInterests
    }
}
