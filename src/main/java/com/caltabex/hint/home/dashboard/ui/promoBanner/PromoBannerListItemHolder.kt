/*
 * Inflates and fills one promo banner row. bind loads the image with Glide, sets the title,
 * subtitle and button text, and tints them with colours parsed from the item's colour strings. The
 * pill is shown only when it has text. A tap logs a promo_banner_tapped event, then acts on the
 * action type. NAVIGATE opens the plans tab or the metadata's plan details; any other type only
 * shows a toast.
 */
package com.caltabex.hint.home.dashboard.ui.promoBanner

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.plans.market.PlanDetailsActivity
import com.caltabex.hint.home.ui.INavigateToTabListener
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_promo_banner.view.*

class PromoBannerListItemHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(layout, parent, false)
), LayoutContainer {
    // type exposes the same layout id, which matches the view type the adapter returns for every
    // row.
    companion object {
        private val layout = R.layout.layout_promo_banner
        @JvmField
        val type = layout
    }

    override val containerView: View?
        get() = itemView

    fun bind(promoBanner: PromoBannerListItem, position: Int) {
        val imageUrl = promoBanner.imageUrl

        val actionButton = promoBanner.actionButton
        val actionType = actionButton?.type
        val metadata = actionButton?.metadata

        Glide.with(itemView.context).load(imageUrl).fitCenter().centerCrop()
            .into(itemView.promoBackgroundImageView)

        itemView.BannerPromoTitle.text = promoBanner.title
        itemView.PromoBannerSubtitle.text = promoBanner.subtitle
        itemView.BannerPromoButton.text = actionButton?.title

        // One parsed colour serves the title, the subtitle and the button's background tint;
        // buttonColor only sets the button's text colour.
        val textColor = Utils.getColor(promoBanner.textColor)
        itemView.BannerPromoTitle.setTextColor(textColor)
        itemView.PromoBannerSubtitle.setTextColor(textColor)
        itemView.BannerPromoButton.background.setTint(textColor)

        val buttonTextColor = Utils.getColor(promoBanner.buttonColor)
        itemView.BannerPromoButton.setTextColor(buttonTextColor)

        val pillText = promoBanner.pillText
        // Visibility is set on both branches because recycled holders keep the previous banner's
        // state; GONE frees the pill's space.
        if (pillText != null && pillText.isNotEmpty()) {
            itemView.BannerPillText.text = pillText
            itemView.BannerPillText.visibility = View.VISIBLE
        } else {
            itemView.BannerPillText.visibility = View.GONE
        }
        // The listener is replaced on each bind, so a tap acts on the banner bound last.
        itemView.setOnClickListener {
            // A missing plan id or name is logged as an empty string rather than left out of the
            // map.
            CommonEventsTracker.logCustomEvent(
                itemView.context,
                "promo_banner_tapped",
                mapOf(
                    "plan_id" to (metadata?.planId
                        ?: ""), "plan_name" to (metadata?.planName ?: "")
                )
            )

            if (actionType == "NAVIGATE") {
                // With no metadata there is no plan to open, so the plans tab is requested, but
                // only when the context implements INavigateToTabListener.
                if (metadata == null) {
                    Toast.makeText(
                        itemView.context, R.string.taking_you_to_the_store, Toast.LENGTH_LONG
                    ).show()
                    (itemView.context as? INavigateToTabListener)?.navigateToTab("Plans_Fragment_Tag")

                } else {
                    goToSpecificStore(
                        metadata.planId,
                        metadata.planImageUrl,
                        metadata.planName,
                        metadata.planTag
                        )
                }
            } else {
                Toast.makeText(
                    itemView.context, R.string.unsupported_promo_action_type, Toast.LENGTH_LONG
                ).show()
            }

        }
    }


    // The view's context must be an Activity. Null goes in the slot between the plan title and the
    // tag.
    private fun goToSpecificStore(planId: String?, imageUrl: String?, planTitle: String?, planTag: String?) {
        PlanDetailsActivity.launchPlanDetails(
            itemView.context as Activity,
            itemView.promoTransformationLayout,
            planId,
            imageUrl,
            planTitle,
            null,
            planTag
        )
    }
}
