/*
 * Large promo card for one plan. Bind shows the title, description, category and image, and saves
 * the plan's fields so the click listener set up in init can pass them on. The listener receives
 * those fields together with the card's transformation layout; with a null listener, clicks do
 * nothing.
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

class PlansLargeTypeViewHolder(parent: ViewGroup, private val planMarketPlaceListener: IPlanMarketPlaceListener?) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {

    init {
        // The listener is set once per holder and reads the fields at click time. It therefore
        // reports the most recently bound plan, or empty strings if the card is clicked before any
        // bind.
        itemView.setOnClickListener {
            planMarketPlaceListener?.run {
                onPlanDetailsClicked(planId, itemView.findViewById<TransformationLayout>(R.id.transformationLayout), imageUrl, planTitle, planDesc, planTag)
            }
        }
    }

    override val containerView: View?
        get() = itemView

    fun bind(model: PlanUiModel) {
        planTitle = model.title
        planDesc = model.description
        // A missing imageUrl is stored as an empty string; the image view then shows the
        // fallback image.
        imageUrl = model.imageUrl ?: ""
        categoryTag = model.category ?: ""
        planId = model.planId
        planTag = model.tag ?: ""
        itemView.findViewById<TextView>(R.id.largePromoSubtitle).text = model.description
        itemView.findViewById<TextView>(R.id.largePromoTitle).text = model.title
        itemView.findViewById<TextView>(R.id.largePromoCategory).text = model.category
        // The placeholder shows while loading and the fallback when the URL is null; the raw
        // nullable URL is passed here, not the stored copy.
        Glide.with(itemView.context).load(model.imageUrl).placeholder(R.drawable.default_image_food).fallback(R.drawable.default_image_food).fitCenter().centerCrop()
            .into(itemView.findViewById<ShapeableImageView>(R.id.largePromoImage))
    }

    /**
     * These are the last-bound values read by the click listener; they start empty until bind
     * runs.
     */
    private var planId: String = ""
    private var imageUrl: String = ""
    private var planTitle = ""
    private var planDesc = ""
    private var categoryTag = ""
    private var planTag = ""

    companion object {
        private const val layout = R.layout.layout_plans_large_promo_item

        const val type = layout
    }
}
