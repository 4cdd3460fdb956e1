/*
 * Shows one small plan card, with its title, description and image, and reports taps on it. `bind`
 * caches the plan's id, title, description, image URL and tag in fields, which the click listener
 * set once in `init` reads at tap time. A recycled holder therefore reports the model it was last
 * bound to.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.google.android.material.imageview.ShapeableImageView
import com.skydoves.transformationlayout.TransformationLayout

import kotlinx.android.extensions.LayoutContainer

class PlansSmallTypeViewHolder (parent: ViewGroup, private val planMarketPlaceListener: IPlanMarketPlaceListener?) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        layout,
        parent, false
    )
), LayoutContainer {

    /**
     * These fields start empty and are overwritten on each bind, so a tap before the first bind
     * sends empty values.
     */
    private var imageUrl = ""
    private var planTitle = ""
    private var planDesc = ""
    private var categoryTag = ""
    private var planId = ""
    private var planTag = ""
    init {
        itemView.setOnClickListener {
            // With a null listener, taps are ignored. The `TransformationLayout` is passed along
            // as the view that was clicked.
            planMarketPlaceListener?.onPlanDetailsClicked(planId = planId, clickedView = itemView.findViewById<TransformationLayout>(R.id.transformationLayout),
                imageUrl = imageUrl, planTitle = planTitle, planDesc = planDesc, tag = planTag)
        }
    }

    fun bind(model: PlanUiModel) {
        planTitle = model.title
        // Null becomes an empty string only in the cached copy, while Glide receives the original
        // nullable URL.
        imageUrl = model.imageUrl ?: ""
        planDesc = model.description
        categoryTag = model.category ?: ""
        planId = model.planId
        planTag = model.tag ?: ""
        itemView.findViewById<TextView>(R.id.smallPromoTitle).text = model.title
        itemView.findViewById<TextView>(R.id.smallPromoDetails).text = model.description
        // The menu-item icon is shown while the image loads and also when the URL is null.
        Glide.with(itemView.context).load(model.imageUrl)
            .fallback(R.drawable.ic_default_menu_item_icon)
            .placeholder(R.drawable.ic_default_menu_item_icon)
            .fitCenter()
            .centerCrop()
            .into(itemView.findViewById<ShapeableImageView>(R.id.smallPromoImage))
    }

    companion object {
        private val layout = R.layout.layout_plans_small_promo_item
        /**
         * The layout id doubles as the view type. The decoration uses this to give small items a
         * full margin on both sides.
         */
        val type = layout
    }
    override val containerView: View?
        get() = itemView

}
