/*
 * Row holder for a plan-details reference card. Bind fills the person's name, job line and quote
 * from a PlanDetailsReference and loads the person's image into a circular view with Glide. Views
 * are looked up by id on each bind rather than cached, and the layout id doubles as the adapter
 * view type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.CircleImageView
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsReference

import kotlinx.android.extensions.LayoutContainer

class PlanDetailsReferenceHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {


    override val containerView: View?
        get() = itemView

    /**
     * Each text is overwritten on every bind, so a recycled row never keeps a previous reference's
     * values.
     */
    fun bind(model: PlanDetailsReference) {
        itemView.findViewById<TextView>(R.id.plan_details_reference_person_name).text = model.referenceName
        itemView.findViewById<TextView>(R.id.plan_details_reference_person_desc).text = model.referenceJob
        itemView.findViewById<TextView>(R.id.plan_details_reference_person_quote).text = model.referenceQuote
        itemView.findViewById<TextView>(R.id.plan_details_reference_person_name).text = model.referenceName
        // Glide is called on every bind; with a null referenceImageUrl the fallback image is shown.
        Glide.with(itemView.context).load(model.referenceImageUrl).fallback(R.drawable.ic_user).into(itemView.findViewById<CircleImageView>(R.id.plan_details_reference_person_image))

    }

    private var categoryTag = ""

    companion object {
        private const val layout = R.layout.layout_reference_plan_details

        const val type = layout
    }
}
