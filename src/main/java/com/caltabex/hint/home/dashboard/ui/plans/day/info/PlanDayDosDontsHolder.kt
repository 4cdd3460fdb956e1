/*
 * Row holder for one dos-or-don'ts entry; it inflates its layout from the parent's context and
 * binds the item's drawable and text.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer

class PlanDayDosDontsHolder(
	parent: ViewGroup,
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(type, parent, false)), LayoutContainer {

	override val containerView: View?
		get() = itemView

	fun bind(model: PlanDayInfoDosDontsItem) {
		itemView.findViewById<ImageView>(R.id.dos_donts_drawable).apply {
			// Loads the item's drawableRes with no theme.
			setImageDrawable(ResourcesCompat.getDrawable(resources, model.drawableRes, null))
		}
		itemView.findViewById<TextView>(R.id.dos_donts_text).text = model.info
	}

	companion object {
		private const val layout = R.layout.layout_plan_dos_donts_item
		/**
		 * Exposes the layout ID publicly so it can serve as this holder's view type.
		 */
		const val type = layout
	}
}
