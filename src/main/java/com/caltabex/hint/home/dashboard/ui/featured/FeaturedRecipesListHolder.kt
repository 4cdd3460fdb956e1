/*
 * Row that shows a horizontal list of featured recipe cards, with a page indicator driven by a
 * ViewPager2 that only mirrors the list's scroll position. init sets up the horizontal layout
 * manager and a SuggestionsAdapter once. bind pushes the new recipes, rebuilds the pager adapter
 * with one page per recipe, and replaces the scroll listener. While the list scrolls, the first
 * fully visible position is copied to the pager so the indicator follows. Outside the
 * recipe-categories flow it logs a shown event once, and in both flows it logs a scrolled event
 * the first time the list moves past position 0.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.SuggestionsAdapter
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_featured_recipes.view.*

class FeaturedRecipesListHolder(
    parent: ViewGroup,
    listener: SuggestionDetailsClickedListener,
    private val recipeCategoriesFlow: Boolean = false
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

    companion object {

        private const val layout = R.layout.layout_featured_recipes
        const val type = layout
    }

    override val containerView: View
        get() = itemView

    // Set once per holder instance and never reset, so rebinding a recycled holder does not log
    // the shown event again.
    private var trackedOnce = false
    // Also never reset, so only the first scroll past the first card is logged for this holder.
    private var trackedScrollAlready = false
    // Kept so the next bind can detach this listener before adding a new one.
    private var scrollListener: RecyclerView.OnScrollListener? = null

    init {
        itemView.featuredRecipesList.layoutManager =
            LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        itemView.featuredRecipesList.adapter = SuggestionsAdapter(
            null,
            listener,
            null,
            recipeCategoriesFlow
        )
    }

    fun bind(model: FeaturedRecipes) {

        if (!trackedOnce) {
            trackedOnce = true
            if (!recipeCategoriesFlow) {
                // In the recipe-categories flow no shown event is logged; only the scroll event is
                // logged there, using its recipe-tab variant.
                FeaturedRecipesTracker.trackHomeFeaturedCategoryShown(itemView.context)
            }
        }

        // Pages are blank Fragments that only give the indicator a page count and a current page.
        // The cast requires itemView's context to be a FragmentActivity, otherwise it throws
        // ClassCastException.
        itemView.featuredRecipesViewPager.adapter =
            object : FragmentStateAdapter(itemView.context as FragmentActivity) {
                override fun getItemCount(): Int = model.list.size

                override fun createFragment(position: Int): Fragment {
                    return Fragment()
                }
            }

        // Hide the scroll indicator when requested or when there's at most 1 recipe
        if (model.hideScrollIndicator || model.list.size <= 1) {
            itemView.featuredRecipesListIndicator.visibility = View.GONE
        } else {
            itemView.featuredRecipesListIndicator.visibility = View.VISIBLE
        }

        itemView.featuredRecipesListIndicator.setViewPager2(itemView.featuredRecipesViewPager)

        (itemView.featuredRecipesList.adapter as? SuggestionsAdapter?)?.setItems(model.list)
        // Without this removal, each bind would add another listener, and every scroll would sync
        // the pager and check tracking once per stacked listener.
        scrollListener?.let { itemView.featuredRecipesList.removeOnScrollListener(it) }
        itemView.featuredRecipesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (itemView.featuredRecipesList.layoutManager as? LinearLayoutManager?)?.let {
                    // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1)
                    // when no card is fully visible, and that case is skipped.
                    it.findFirstCompletelyVisibleItemPosition().takeIf { pos -> pos >= 0 }
                        ?.let { pos ->

                            if (pos > 0 && !trackedScrollAlready) {
                                trackedScrollAlready = true
                                if (!recipeCategoriesFlow) {
                                    FeaturedRecipesTracker.trackHomeFeaturedCategoryScrolled(itemView.context)
                                } else {
                                    FeaturedRecipesTracker.trackRecipeTabFeaturedCategoryScrolled(
                                        itemView.context
                                    )
                                }
                            }

                            // For example, when the third card becomes the first fully visible
                            // one, pos is 2 and the indicator moves to its third dot.
                            itemView.featuredRecipesViewPager.setCurrentItem(pos)
                        }
                }
            }
        }.also { scrollListener = it })
    }
}
