/*
 * Shows suggestion items in a RecyclerView, diffing each submitted list off the main thread
 * through AsyncListDiffer and rendering only ingredient suggestions. setItems hands a list to the
 * differ, and the adapter is notified once the diff is applied. getItemCount, getItemViewType and
 * onBindViewHolder all read that same current list. The view type is the layout resource id, which
 * onCreateViewHolder maps back to the ingredient view holder; any other item type throws.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.log.suggestions.ISuggestionItem

class IngredientsAdapter(
    private val listener: IngredientSuggestionClickedListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val asyncListDiffer =
        AsyncListDiffer(this,
            object : DiffUtil.ItemCallback<ISuggestionItem>() {
                override fun areItemsTheSame(
                    oldItem: ISuggestionItem,
                    newItem: ISuggestionItem
                ): Boolean {
                    // Both items must also implement IDiffCompare, or the cast throws a
                    // ClassCastException during diffing.
                    return oldItem.areItemsSame(newItem as IDiffCompare)
                }

                override fun areContentsTheSame(
                    oldItem: ISuggestionItem,
                    newItem: ISuggestionItem
                ): Boolean {
                    // Content equality is asked from the new item's side, the reverse of the
                    // identity check above.
                    return newItem.areContentsSame(oldItem as IDiffCompare)
                }
            })

    val currentList: List<ISuggestionItem>
        get() = asyncListDiffer.currentList

    fun setItems(list: List<ISuggestionItem>) {
        asyncListDiffer.submitList(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Matches the layout id returned by getItemViewType, so these two methods must change
            // together.
            R.layout.suggestions_item_ingredient_layout -> IngredientSuggestionViewHolder(
                parent = parent,
                listener = listener
            )

            else -> throw IllegalStateException("Invalid item $viewType")
        }
    }

    override fun getItemCount(): Int {
        return asyncListDiffer.currentList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = asyncListDiffer.currentList[position]

        // Holders of any other type are silently left unbound.
        when (holder) {
            is IngredientSuggestionViewHolder -> holder.bind(item as IngredientSuggestionUiModel)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        return when (item) {
            is IngredientSuggestionUiModel -> R.layout.suggestions_item_ingredient_layout
            else -> throw IllegalStateException("Invalid item $item")
        }
    }

    private fun getItem(position: Int): ISuggestionItem? {
        // An out-of-range position yields null, which getItemViewType then reports as an invalid
        // item.
        return asyncListDiffer.currentList.getOrNull(position)
    }
}
