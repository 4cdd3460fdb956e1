/*
 * Shows one paywall benefit row in a RecyclerView. The constructor inflates the benefit layout
 * into the parent without attaching it, and bind copies a SubscriptionBenefit's icon, title and
 * text into that row's views.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.viewHolders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.paywall.SubscriptionBenefit

import kotlinx.android.extensions.LayoutContainer

class SubscriptionBenefitHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.paywall_subscription_benefit,
                parent, false
            )
    ),
    LayoutContainer {

    companion object {
        private const val layout = R.layout.paywall_subscription_benefit
        /**
         * Exposes the layout resource id as the view type that an adapter can return for this row.
         */
        const val type = layout
    }

    override val containerView: View?
        get() = itemView

    fun bind(benefit: SubscriptionBenefit) {
        // The icon comes as a name rather than a compiled id, so it is looked up at runtime as a
        // drawable in the app's own package.
        itemView.findViewById<ImageView>(R.id.subscription_benefit_icon).setImageResource(
            itemView.context.resources.getIdentifier(
                benefit.iconName,
                "drawable",
                itemView.context.packageName
            )
        )
        itemView.findViewById<TextView>(R.id.subscription_benefit_title).text = benefit.title
        itemView.findViewById<TextView>(R.id.subscription_benefit_desc).text = benefit.benefitText
    }

}
