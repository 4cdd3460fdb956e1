/*
 * Drives a RecyclerView dashboard from one list of mixed IDashboardItem sections, each drawn by
 * its own holder type. getItemViewType maps an item's class to a layout resource id.
 * onCreateViewHolder maps that id back to a holder and hands it the matching listener or handler
 * from the constructor. onBindViewHolder then casts the item to the type that holder expects.
 * These three when blocks have to agree, so a new section needs a branch in each. Lists enter
 * through setItem and are diffed with DIFF_CALLBACK, and getAdapterData gives the sticky-headers
 * library the same current list.
 */
package com.caltabex.hint.home.dashboard.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesSection
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesSectionHolder
import com.caltabex.hint.home.dashboard.ui.articles.IArticleItemListener
import com.caltabex.hint.home.dashboard.ui.calories.CaloriesSection
import com.caltabex.hint.home.dashboard.ui.calories.CaloriesSectionHolder
import com.caltabex.hint.home.dashboard.ui.common.ISectionHeaderListener
import com.caltabex.hint.home.dashboard.ui.common.SectionHeader
import com.caltabex.hint.home.dashboard.ui.common.SectionHeaderHolder
import com.caltabex.hint.home.dashboard.ui.explore.ExploreMoreButtonItem
import com.caltabex.hint.home.dashboard.ui.explore.ExploreMoreButtonViewHolder
import com.caltabex.hint.home.dashboard.ui.explore.IExploreMoreButtonListener
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipes
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipesListHolder
import com.caltabex.hint.home.dashboard.ui.postOnboard.PostOnboardSummaryListener
import com.caltabex.hint.home.dashboard.ui.postOnboard.PostOnboardSummarySection
import com.caltabex.hint.home.dashboard.ui.postOnboard.PostOnboardSummarySectionHolder
import com.caltabex.hint.home.dashboard.ui.promoBanner.PromoBannerSection
import com.caltabex.hint.home.dashboard.ui.promoBanner.PromoBannerSectionHolder
import com.caltabex.hint.home.dashboard.ui.quickActions.IQuickActionListener
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionSection
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionSectionHolder
import com.caltabex.hint.home.dashboard.ui.today.TodayInfoSection
import com.caltabex.hint.home.dashboard.ui.today.TodayInfoSectionHolder
import com.caltabex.hint.home.dashboard.ui.today.TodaySectionHandler
import com.caltabex.hint.home.dashboard.ui.usersection.UserInfoSection
import com.caltabex.hint.home.dashboard.ui.usersection.UserInfoSectionHandler
import com.caltabex.hint.home.dashboard.ui.usersection.UserInfoSectionHolder
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener

/**
 * Diffing is left to the items themselves. newItem is cast to IDiffCompare, so every item in a
 * submitted list must implement it, or the cast throws while the diff runs.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<IDashboardItem>() {
    // Decides whether two entries are the same row. DiffUtil only calls areContentsTheSame for
    // pairs where this returns true, and uses that answer to decide whether the row must be
    // rebound.
    override fun areItemsTheSame(oldItem: IDashboardItem, newItem: IDashboardItem) =
        oldItem.areItemsSame(newItem as IDiffCompare)

    override fun areContentsTheSame(oldItem: IDashboardItem, newItem: IDashboardItem) =
        oldItem.areContentsSame(newItem as IDiffCompare)
}

/**
 * sectionHeaderListener is the only optional dependency and defaults to null, which goes straight
 * to SectionHeaderHolder. Because a required parameter follows it, callers who leave it out must
 * pass exploreMoreButtonListener by name.
 */
class DashboardAdapter(
    private val userInfoSectionHandler: UserInfoSectionHandler,
    private val todaySectionHandler: TodaySectionHandler,
    private val articlesListener: IArticleItemListener,
    private val quickActionsListener: IQuickActionListener,
    private val featuredRecipesSuggestionClickListener: SuggestionDetailsClickedListener,
    private val postOnboardSummaryListener: PostOnboardSummaryListener,
    private val sectionHeaderListener: ISectionHeaderListener? = null,
    private val exploreMoreButtonListener: IExploreMoreButtonListener

) : ListAdapter<IDashboardItem, RecyclerView.ViewHolder>(
    DIFF_CALLBACK
), StickyHeaderHandler {


    /**
     * submitList diffs against the previous list and applies the result asynchronously, so
     * currentList may not hold the new items yet when this returns. Passing the same list instance
     * again is ignored by ListAdapter.
     */
    fun setItem(items: List<IDashboardItem>) {
        submitList(items)
    }

    /**
     * viewType is the layout id that getItemViewType returned. An unknown item yields -1 there,
     * which falls into the else branch and throws here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.layout_userinfo_section ->
                UserInfoSectionHolder(parent, userInfoSectionHandler)

            R.layout.layout_section_header -> SectionHeaderHolder(
                parent,
                sectionHeaderListener
            )

            R.layout.layout_user_today_info_section -> TodayInfoSectionHolder(
                parent,
                todaySectionHandler
            )

            R.layout.layout_user_home_calories_section -> CaloriesSectionHolder(
                parent
            )

            R.layout.layout_user_info_articles_section -> ArticlesSectionHolder(
                parent,
                articlesListener
            )

            R.layout.layout_quick_action_section -> QuickActionSectionHolder(
                parent,
                quickActionsListener
            )

            R.layout.layout_promo_section -> PromoBannerSectionHolder(
                parent
            )

            R.layout.layout_featured_recipes -> FeaturedRecipesListHolder(
                parent,
                featuredRecipesSuggestionClickListener
            )

            R.layout.home_post_onboard_summary -> PostOnboardSummarySectionHolder(
                parent,
                postOnboardSummaryListener
            )

            R.layout.item_explore_more_button -> ExploreMoreButtonViewHolder(
                parent,
                exploreMoreButtonListener
            )

            else ->
                throw IllegalStateException("Not supported ViewHolder $viewType")
        }
    }

    /**
     * The holder was chosen from this same item's class, so each cast holds as long as the three
     * mappings stay in step. The when has no else branch, so a holder that matches no case is left
     * unbound without error.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)


        when (holder) {
            is UserInfoSectionHolder -> holder.bind(item as UserInfoSection)
            is SectionHeaderHolder -> holder.bind(item as SectionHeader)
            is TodayInfoSectionHolder -> holder.bind(item as TodayInfoSection)
            is CaloriesSectionHolder -> holder.bind(item as CaloriesSection)
            is QuickActionSectionHolder -> holder.bind(item as QuickActionSection)
            is PromoBannerSectionHolder -> holder.bind(item as PromoBannerSection)
            is ArticlesSectionHolder -> holder.bind(item as ArticlesSection)
            is FeaturedRecipesListHolder -> holder.bind(item as FeaturedRecipes)
            is PostOnboardSummarySectionHolder -> holder.bind(item as PostOnboardSummarySection)
            is ExploreMoreButtonViewHolder -> holder.bind(item as ExploreMoreButtonItem)
        }
    }

    /**
     * Layout ids double as view types, one per section class. For example, a SectionHeader item
     * gives R.layout.layout_section_header, which onCreateViewHolder turns into a
     * SectionHeaderHolder. Any other item gives -1.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        return when {
            item is UserInfoSection -> R.layout.layout_userinfo_section
            item is SectionHeader -> R.layout.layout_section_header
            item is TodayInfoSection -> R.layout.layout_user_today_info_section
            item is CaloriesSection -> R.layout.layout_user_home_calories_section
            item is ArticlesSection -> R.layout.layout_user_info_articles_section
            item is FeaturedRecipes -> R.layout.layout_featured_recipes
            item is QuickActionSection -> R.layout.layout_quick_action_section
            item is PromoBannerSection -> R.layout.layout_promo_section
            item is PostOnboardSummarySection -> R.layout.home_post_onboard_summary
            item is ExploreMoreButtonItem  -> R.layout.item_explore_more_button
            else -> -1
        }
    }

    /**
     * The sticky-headers library reads this list to find header items. It is ListAdapter's current
     * list, which is read-only in practice even though it is typed MutableList.
     */
    override fun getAdapterData(): MutableList<*> {
        return currentList
    }
}
