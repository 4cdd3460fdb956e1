/*
 * Shows a list of FoodDetailsRowInfo rows in a RecyclerView with a single view type, and each row
 * is bound through FoodDetailsInfoRowViewHolder.
 */
package com.caltabex.hint.log.landing.ui.details.ingredients

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class FoodDetailsInfoAdapter(
    private val items: ArrayList<FoodDetailsRowInfo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FoodDetailsInfoRowViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only builds FoodDetailsInfoRowViewHolder, and
        // a position outside the list binds nothing.
        getItem(position)?.let { (holder as FoodDetailsInfoRowViewHolder).bind(it) }
    }

    override fun getItemCount() = items.size

    private fun getItem(position: Int): FoodDetailsRowInfo? {
        return when (position) {
            in 0 until items.size -> items[position]
            else -> null
        }
    }

    override fun getItemViewType(position: Int) = FoodDetailsInfoRowViewHolder.type
}
