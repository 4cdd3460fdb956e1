/*
 * Shows the recipe categories list as three kinds of rows: category chips, section headers and
 * featured recipe lists. getItemViewType maps each model class to its holder's type constant,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder casts the model back for it.
 * Assigning items picks between a full refresh and a DiffUtil diff. The suggestion click listener
 * is passed through to every FeaturedRecipesListHolder.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedCategoryChips
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipes
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipesListHolder
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener

class RecipeCategoriesAdapter(private val featuredRecipesSuggestionClickListener: SuggestionDetailsClickedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When the old or new list is null, for example on the first assignment, everything is
     * rebound; otherwise GenericDiffCallback diffs old against new on the calling thread without
     * move detection. Changing the held list in place sends no notification; only a new assignment
     * does.
     */
    var items: ArrayList<IRecipeCategoriesListItem>? = null
        get() = field
        set(newList) {

            if (field == null || newList == null) {
                field = newList
                notifyDataSetChanged()
            } else {
                val oldList = field
                field = newList

                val diffCallback = GenericDiffCallback(oldList!!, field!!)
                val diffResult = DiffUtil.calculateDiff(diffCallback, false)
                diffResult.dispatchUpdatesTo(this)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            RecipeCategoriesHeaderHolder.type -> RecipeCategoriesHeaderHolder(parent)
            FeaturedRecipesListHolder.type -> FeaturedRecipesListHolder(parent, featuredRecipesSuggestionClickListener, true)
            RecipeCategoriesChipsHolder.type -> RecipeCategoriesChipsHolder(parent)
            else -> throw IllegalStateException("Not supported ViewHolder $viewType")
        }
    }

    /**
     * The casts rely on getItemViewType having picked the holder from the same model, so a holder
     * is always bound with the model class it expects.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val typedHolder = getItem(position)

        if (holder is RecipeCategoriesHeaderHolder) {
            holder.bind(typedHolder as RecipeCategoriesHeader)
        } else if (holder is FeaturedRecipesListHolder) {
            holder.bind(typedHolder as FeaturedRecipes)
        } else if (holder is RecipeCategoriesChipsHolder) {
            holder.bind(typedHolder as FeaturedCategoryChips)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * An unknown model yields -1, which onCreateViewHolder rejects with IllegalStateException.
     */
    override fun getItemViewType(position: Int): Int {
        val model = getItem(position)

        return when {
            model is RecipeCategoriesHeader -> RecipeCategoriesHeaderHolder.type
            model is FeaturedRecipes -> FeaturedRecipesListHolder.type
            model is FeaturedCategoryChips -> RecipeCategoriesChipsHolder.type
            else -> -1
        }
    }

    /**
     * Bounds-checked lookup: null when the list is missing or the position is outside 0 until
     * size.
     */
    private fun getItem(position: Int): IRecipeCategoriesListItem? {
        return if (items == null || position < 0 || position >= items!!.size) {
            null
        } else
            items!![position]
    }
}
