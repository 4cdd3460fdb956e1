/*
 * Shows a list of promo items in an inner RecyclerView, kept in step with a hidden `DotsIndicator`
 * through a `ViewPager2`. `init` attaches the items adapter and spacing decoration once. Each
 * `bind` picks the list orientation from the first item, rebuilds the pager adapter with one page
 * per item, hands the items to the inner adapter, and replaces the scroll listener. As the list
 * scrolls, that listener moves the pager to the first fully visible item, so the indicator follows
 * the list.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansPromoListAdapter
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanPromoList
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import kotlinx.android.extensions.LayoutContainer

class PlansPromoListHolder(
    parent: ViewGroup,
    planMarketPlaceListener: IPlanMarketPlaceListener
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        layout,
        parent, false
    )
), LayoutContainer {
    
    /**
     * The decoration is added here, not in `bind`, because adding it on every bind would stack the
     * offsets each time the holder is rebound.
     */
    init {
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).adapter = PlansPromoListAdapter(planMarketPlaceListener)
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).addItemDecoration(PlansPromoListItemDecoration())
    }
    
    private var trackedOnce = false
    /**
     * This flag becomes true the first time the list scrolls past its first item, and `bind` never
     * resets it for the holder's lifetime.
     */
    private var trackedScrollAlready = false
    /**
     * The current listener is kept so the next `bind` can remove it; without that, every rebind
     * would add another listener to the same list.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null
    
    fun bind(model: PlanPromoList) {
        if (!trackedOnce) {
            trackedOnce = true
        }
        // "SMALL" plans are listed vertically, all others horizontally
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).layoutManager = LinearLayoutManager(itemView.context, if ((model.items.firstOrNull() as? PlanUiModel)?.type == "SMALL") {
            LinearLayoutManager.VERTICAL
        } else { LinearLayoutManager.HORIZONTAL }, false)

        // The hard cast throws if the item view's context is not a `FragmentActivity`. The pages
        // are blank fragments; only the item count matters, because it sets the number of
        // indicator dots.
        itemView.findViewById<ViewPager2>(R.id.plansPromoViewPager).adapter = object : FragmentStateAdapter(itemView.context as FragmentActivity){
            override fun getItemCount() = model.items.size
            override fun createFragment(position: Int): Fragment {
                return Fragment()
            }
        }
        // The indicator stays hidden but is still attached to the pager, so its state keeps
        // tracking the current page.
        itemView.findViewById<DotsIndicator>(R.id.plansPromoListIndicator).isVisible = false
        itemView.findViewById<DotsIndicator>(R.id.plansPromoListIndicator).setViewPager2(itemView.findViewById<ViewPager2>(R.id.plansPromoViewPager))
        (itemView.findViewById<RecyclerView>(R.id.plansPromoList).adapter as? PlansPromoListAdapter)
            ?.items = model.items
        scrollListener?.let { itemView.findViewById<RecyclerView>(R.id.plansPromoList).removeOnScrollListener(it) }
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (itemView.findViewById<RecyclerView>(R.id.plansPromoList).layoutManager as? LinearLayoutManager)?.let {
                    // This returns -1 when no item is fully visible, which the check below skips.
                    // For example, if item 2 is the first fully visible item, the pager moves to
                    // page 2.
                    val position = it.findFirstCompletelyVisibleItemPosition()
                    if (position >= 0) {
                        if (position > 0 && !trackedScrollAlready) {
                            trackedScrollAlready = true
                        }
                        itemView.findViewById<ViewPager2>(R.id.plansPromoViewPager).currentItem = position
                    }
                }
            }
        }
        // `scrollListener` is non-null here because it was assigned just above.
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).addOnScrollListener(scrollListener!!)
    }

    companion object {
        private val layout = R.layout.layout_plans_promo_items_list
        val type = layout
    }
    override val containerView: View?
        get() = itemView
}
