/*
 * Feeds a RecyclerView with mixed suggestion items. setItems hands a list to an AsyncListDiffer,
 * which compares it with the shown list using each item's own areItemsSame and areContentsSame,
 * then reports the changes to this adapter. getItemViewType maps each item's class to a layout
 * resource id, onCreateViewHolder turns that id back into a holder, and onBindViewHolder reads the
 * item again to bind it. The foodCartAdapter flag, set by setItems, is read by the diff callback
 * to force every item to rebind.
 */
package com.caltabex.hint.log.suggestions

import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipeHolder
import com.caltabex.hint.home.dashboard.ui.recipes.categories.RecipeCategoryHolder
import com.caltabex.hint.home.dashboard.ui.recipes.userrecipes.UserRecipeActionListener
import com.caltabex.hint.log.suggestions.model.EmptySearchResults
import com.caltabex.hint.log.suggestions.model.EmptyUserRecipes
import com.caltabex.hint.log.suggestions.model.MealSuggestionUiModel
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

/**
 * recipeCategoriesFlow makes every recipe item use the category layout; the listeners and the
 * basket LiveData are only passed on to the holders.
 */
class SuggestionsAdapter(
    private val listener: SuggestionClickedListener?,
    private val suggestionDetailsClickedListener: SuggestionDetailsClickedListener,
    private val recipeBasketLiveData: LiveData<ArrayList<RecipeSuggestionUiModel>>?,
    private val recipeCategoriesFlow: Boolean = false,
    private val userRecipeActionListener: UserRecipeActionListener? = null
    ) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getCurrentCountForMeal counts the occurrences of each meal id held here, so an id listed
     * twice gives a count of two.
     */
    private var mealsBasket: ArrayList<Long> = arrayListOf()

    @Volatile
    private var foodCartAdapter: Boolean = false
    fun setItems(list: List<ISuggestionItem>?, foodCartAdapter: Boolean = false) {
        // Set before submitList so the diff that this call starts already sees the new mode.
        this@SuggestionsAdapter.foodCartAdapter = foodCartAdapter
        asyncListDiffer.submitList(list)
    }

    val currentList : List<ISuggestionItem> get() {
        return asyncListDiffer.currentList
    }

    private val asyncListDiffer = AsyncListDiffer(this, object: DiffUtil.ItemCallback<ISuggestionItem>() {
        override fun areItemsTheSame(oldItem: ISuggestionItem, newItem: ISuggestionItem): Boolean {
            return oldItem.areItemsSame(newItem)
        }

        override fun areContentsTheSame(oldItem: ISuggestionItem, newItem: ISuggestionItem): Boolean {
            //Food cart items are always treated as changed
            return if(foodCartAdapter)
                false
            else
                newItem.areContentsSame(oldItem)
        }
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            R.layout.suggestions_item_meal_layout -> MealSuggestionViewHolder(parent, listener, suggestionDetailsClickedListener)
            R.layout.suggestions_item_recipe_layout -> RecipeSuggestionViewHolder(parent, listener, suggestionDetailsClickedListener, recipeBasketLiveData, userRecipeActionListener)
            R.layout.suggestions_list_empty_layout -> EmptyResultsViewHolder(parent)
            R.layout.suggestions_user_recipe_empty_layout -> UserRecipesEmptyViewHolder(parent)
            R.layout.layout_featured_recipe -> FeaturedRecipeHolder(parent, suggestionDetailsClickedListener)
            R.layout.layout_recipe_category -> RecipeCategoryHolder(parent, suggestionDetailsClickedListener)
            else -> throw IllegalStateException("Invalid item $viewType")
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Layout ids double as view types. A null item from an out-of-range position falls to the
        // else branch and throws.
        return when(val item = getItem(position)) {
            is MealSuggestionUiModel -> R.layout.suggestions_item_meal_layout
            is RecipeSuggestionUiModel -> {
                // recipeCategoriesFlow is checked first, so it wins even when category is set.
                // Otherwise a null or empty category gives the plain recipe row, and any other
                // value, such as "x", gives the featured layout.
                if(recipeCategoriesFlow)
                    R.layout.layout_recipe_category
                else if(item.category.isNullOrEmpty())
                    R.layout.suggestions_item_recipe_layout
                else
                    R.layout.layout_featured_recipe
            }
            is EmptySearchResults -> R.layout.suggestions_list_empty_layout
            is EmptyUserRecipes -> R.layout.suggestions_user_recipe_empty_layout
            else -> throw IllegalStateException("Invalid item at $position: $item")
        }
    }

    override fun getItemCount() = asyncListDiffer.currentList.size

    /**
     * Returns null instead of throwing for positions outside the differ's current list.
     */
    private fun getItem(position: Int) : ISuggestionItem? {
        return if(position >= 0 && position < asyncListDiffer.currentList.size)
            asyncListDiffer.currentList[position]
        else null
    }

    /**
     * Both empty-state holders fall through without binding. A null item or an item of the wrong
     * type makes the casts below throw.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is MealSuggestionViewHolder -> {
                (getItem(position) as MealSuggestionUiModel).let { model ->
                    holder.bind(model, getCurrentCountForMeal(model.mealId))
                }
            }
            is RecipeSuggestionViewHolder -> {
                (getItem(position) as RecipeSuggestionUiModel).let { model -> holder.bind(model) }
            }
            is FeaturedRecipeHolder -> {
                (getItem(position) as RecipeSuggestionUiModel).let { model -> holder.bind(model) }
            }
            is RecipeCategoryHolder -> {
                (getItem(position) as RecipeSuggestionUiModel).let { model -> holder.bind(model) }
            }
        }
    }

    private fun getCurrentCountForMeal(mealId: Long): Int {
        return mealsBasket.count { it == mealId }
    }
}
