/*
 * Shows the recipe categories list, which mixes three kinds of row: category chips, section
 * headers and featured recipe lists. Assigning items drives every update. getItemViewType maps
 * each entry's class to a holder's view type, and onCreateViewHolder builds that holder.
 * onBindViewHolder then casts the entry back to the matching class, and the cast holds because
 * both steps key on the same class.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener

class RecipeCategoriesAdapter(private val featuredRecipesSuggestionClickListener:SuggestionDetailsClickedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<IRecipeCategoriesListItem>? = null
        set(value) {
            // Replacing one non-null list with another runs a diff without move detection on the
            // calling thread and dispatches fine-grained changes. The field is updated before
            // dispatch, so getItemCount already reports the new size. A null on either side falls
            // back to a full refresh.
            val oldValue = field
            if (oldValue != null && value != null) {
                field = value
                DiffUtil.calculateDiff(GenericDiffCallback(oldValue, value), false)
                    .dispatchUpdatesTo(this)
            } else {
                field = value

                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            FeaturedRecipesListHolder.type -> return FeaturedRecipesListHolder(parent,featuredRecipesSuggestionClickListener,true)
            RecipeCategoriesHeaderHolder.type -> return RecipeCategoriesHeaderHolder(parent)
            RecipeCategoriesChipsHolder.type -> return RecipeCategoriesChipsHolder(parent)
            else -> throw IllegalStateException("Not supported ViewHolder $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = getItem(position)
        when (holder) {
            is RecipeCategoriesHeaderHolder -> holder.bind(currentItem as RecipeCategoriesHeader)
            is FeaturedRecipesListHolder -> holder.bind(currentItem as FeaturedRecipes)
            is RecipeCategoriesChipsHolder -> holder.bind(currentItem as FeaturedCategoryChips)
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        val dashboardItem = getItem(position)
        // An unknown entry class maps to -1, which onCreateViewHolder rejects by throwing.
        return when {
            dashboardItem is RecipeCategoriesHeader -> RecipeCategoriesHeaderHolder.type
            dashboardItem is FeaturedRecipes -> FeaturedRecipesListHolder.type
            dashboardItem is FeaturedCategoryChips -> RecipeCategoriesChipsHolder.type
            else -> -1
        }
    }

    private fun getItem(position: Int): IRecipeCategoriesListItem? {
        return items?.getOrNull(position)
    }
}
