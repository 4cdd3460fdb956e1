/*
 * Holds one inflated item view for a health condition and writes the display text it is given into
 * its interestText view.
 */
package com.caltabex.hint.user.ui.healthconditions

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

class HealthConditionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val textView: TextView = itemView.findViewById(R.id.interestText)

    fun bind(item: String) {
        textView.text = item
    }
}
