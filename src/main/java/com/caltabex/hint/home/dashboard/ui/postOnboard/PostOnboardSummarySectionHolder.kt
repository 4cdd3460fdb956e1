/*
 * Inflates and binds the post-onboard summary row. Goal texts and the message go into views
 * reached through synthetic accessors, and the image loads through Glide. The continue button
 * reports to the listener passed in at construction.
 */
package com.caltabex.hint.home.dashboard.ui.postOnboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.home_post_onboard_summary.view.*

class PostOnboardSummarySectionHolder(parent: ViewGroup,
                                      private val listener: PostOnboardSummaryListener
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

    // LayoutContainer needs the root view so that synthetic view lookups can be resolved against
    // it.
    override val containerView: View
        get() = itemView

    fun bind(model: PostOnboardSummarySection) {
        itemView.home_post_onboard_calorie_goal_value.text = model.calorieIntakeGoal
        itemView.home_post_onboard_activity_goal_value.text = model.activityGoal
        itemView.home_post_onboard_water_goal_value.text = model.waterGoal
        itemView.home_post_onboard_summary_message.text = model.message
        // The food placeholder shows while the image loads, and the same drawable is used as the
        // fallback when imageUrl is null.
        Glide.with(itemView.context).load(model.imageUrl)
            .fitCenter()
            .centerCrop()
            .placeholder(R.drawable.default_image_food)
            .fallback(R.drawable.default_image_food)
            .into(itemView.home_post_onboard_summary_image)

        itemView.post_onboard_continue.setOnClickListener {
            listener.onPostOnboardSummaryClickedContinue()
        }
    }

    companion object {
        private const val layout = R.layout.home_post_onboard_summary
        /**
         * The view type is the layout resource id itself.
         */
        const val type = layout
    }

}
