/*
 * Single callback fired with a plan's id, the tapped view, and the plan's image, title,
 * description and tag.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

import android.view.View

interface IPlanMarketPlaceListener {

    fun onPlanDetailsClicked(
        planId: String,
        clickedView: View,
        imageUrl: String,
        planTitle: String,
        planDesc: String,
        tag: String
    )
}
