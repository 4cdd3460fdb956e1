/*
 * Binds the plans row: a horizontal RecyclerView of large plans plus a ViewPager2 of blank
 * fragments whose page count mirrors the plan count, linked to a hidden dots indicator. Scrolling
 * the list moves the pager to the first fully visible plan, so the pager and indicator track the
 * list position. The inner adapter and item decoration are created once per holder, while bind
 * replaces the layout manager, pager adapter, data and scroll listener each time the row is
 * rebound.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansPromoListItemDecoration
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class SubscriptionTierDetailsInstantPlansListHolder(
    view: View,
    planMarketPlaceListener: IPlanMarketPlaceListener,
    private val subscriptionTierDetailsListener: ISubscriptionTierDetailsListener
) : RecyclerView.ViewHolder(view) {

    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Done once in init so rebinding neither stacks item decorations nor replaces the adapter that
     * bind later updates.
     */
    init {
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).adapter =
            SubscriptionTierDetailsInstantPlansListAdapter(planMarketPlaceListener)
        itemView.findViewById<RecyclerView>(R.id.plansPromoList)
            .addItemDecoration(PlansPromoListItemDecoration())
    }

    fun bind(model: List<PlanUiModel?>) {
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).layoutManager =
            LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        // Empty pages: the pager only backs the dots indicator
        itemView.findViewById<ViewPager2>(R.id.plansPromoViewPager).adapter =
            object : FragmentStateAdapter(itemView.context as FragmentActivity) {
                override fun getItemCount(): Int {
                    return model.size
                }

                override fun createFragment(position: Int): Fragment {
                    return Fragment()
                }
            }

        itemView.findViewById<DotsIndicator>(R.id.plansPromoListIndicator).visibility = View.GONE
        itemView.findViewById<DotsIndicator>(R.id.plansPromoListIndicator)
            .setViewPager2(itemView.findViewById(
                R.id.plansPromoViewPager
            ))
        val adapter =
            itemView.findViewById<RecyclerView>(R.id.plansPromoList).adapter
        if (adapter is SubscriptionTierDetailsInstantPlansListAdapter) {
            adapter.items = model
        }

        // The previous listener is removed first so a rebound row keeps a single listener tied to
        // the current bind.
        scrollListener?.let { itemView.findViewById<RecyclerView>(R.id.plansPromoList).removeOnScrollListener(it) }
        scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    (itemView.findViewById<RecyclerView>(R.id.plansPromoList).layoutManager as? LinearLayoutManager)?.let {
                        val index =
                            it.findFirstCompletelyVisibleItemPosition()
                        // findFirstCompletelyVisibleItemPosition returns a negative value when no
                        // plan is fully visible, and the pager is left unchanged then.
                        if (index >= 0) {
                            itemView.findViewById<ViewPager2>(R.id.plansPromoViewPager)
                                .setCurrentItem(
                                    index
                                )
                        }
                    }
                }
            }
        itemView.findViewById<RecyclerView>(R.id.plansPromoList).addOnScrollListener(scrollListener!!)

        // Tapping view all only notifies the listener; no data is passed.
        itemView.findViewById<TextView>(R.id.view_all).setOnClickListener {
            subscriptionTierDetailsListener.onViewAllClicked()
        }
    }
}
