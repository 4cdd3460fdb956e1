/*
 * Shows one medium-sized plan card and reports taps on it. `bind` copies the plan's id, title,
 * description, image URL and tag into fields, sets the title text and loads the image with Glide.
 * The click listener is attached once in `init` and reads those fields only when a tap happens. A
 * recycled holder therefore always reports the model it was most recently bound to.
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

class PlansMediumTypeViewHolder (parent: ViewGroup, private val planMarketPlaceListener: IPlanMarketPlaceListener?) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        layout,
        parent, false
    )
), LayoutContainer {

    /**
     * These fields hold the values of the last bound model and start empty, so a tap before any
     * `bind` sends empty strings.
     */
    private var imageUrl = ""
    private var planTitle = ""
    private var planDesc = ""
    private var categoryTag = ""
    private var planTag = ""

    private var planId = ""
    init {
        itemView.setOnClickListener {
            // The listener may be null, and then a tap does nothing. The `TransformationLayout` is
            // passed as the clicked view together with the cached plan values.
            planMarketPlaceListener?.onPlanDetailsClicked(planId = planId, clickedView = itemView.findViewById<TransformationLayout>(R.id.transformationLayout),
                imageUrl = imageUrl, planTitle = planTitle,  planDesc = planDesc, tag = planTag, )
        }
    }

    fun bind(model: PlanUiModel) {
        planTitle = model.title
        planDesc = model.description
        // A null image URL is cached as an empty string for the click callback, while Glide below
        // still receives the raw nullable value.
        imageUrl = model.imageUrl ?: ""
        categoryTag = model.category ?: ""
        planId = model.planId
        planTag = model.tag ?: ""
        itemView.findViewById<TextView>(R.id.mediumPromoTitle).text = model.title
        // The placeholder shows while the image loads, and the fallback shows when
        // `model.imageUrl` is null.
        Glide.with(itemView.context).load(model.imageUrl)
            .placeholder(R.drawable.default_image_food)
            .fallback(R.drawable.default_image_food)
            .fitCenter()
            .centerCrop()
            .into(itemView.findViewById<ShapeableImageView>(R.id.mediumPromoImage))
    }

    companion object {
        private val layout = R.layout.layout_plans_medium_promo_item
        /**
         * The view type is the layout resource id itself, which is what
         * `PlansPromoListItemDecoration` compares item view types against.
         */
        val type = layout
    }
    override val containerView: View?
        get() = itemView
}
