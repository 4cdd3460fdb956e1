/*
 * Binds a tip row by reusing the do's-and-don'ts layout with its icon hidden and the tip text
 * shown.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer

class PlanDayTipsHolder(
  parent: ViewGroup
) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

  override val containerView: View
    get() = itemView

  fun bind(model: PlanDayInfoTipsItem) {
    itemView.findViewById<ImageView>(R.id.dos_donts_drawable).isGone = true
    itemView.findViewById<TextView>(R.id.dos_donts_text)
      .text = model.info
  }

  companion object {
    /**
     * Because this holder shares its layout with the do's-and-don'ts holder, the layout id can't
     * also be its view type. Values from generateViewId don't collide with resource ids generated
     * at build time.
     */
    @LayoutRes
    private const val layout = R.layout.layout_plan_dos_donts_item

    // Generated once so it stays stable for the adapter's view type checks
    val type = View.generateViewId()
  }
}
