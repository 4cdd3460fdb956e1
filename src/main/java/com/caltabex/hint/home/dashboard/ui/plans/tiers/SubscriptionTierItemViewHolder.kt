/*
 * Fills one tier row from an ISubscriptionTierItem: it sets the texts, picks an icon from the
 * type, loads the background image with Glide and sizes the row from the screen height. Views are
 * looked up once when the holder is created. bind runs each time the holder is reused for a
 * position and replaces both click handlers. Clicks on the subscribe button and on the root layout
 * go to the listener with the bound item.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.google.android.material.imageview.ShapeableImageView
import java.util.Locale

class SubscriptionTierItemViewHolder(view: View, listener: ISubscriptionTierListener) : RecyclerView.ViewHolder(view) {

    private val tierHeadlineTextView: TextView = view.findViewById(R.id.tierHeadline)
    private val tierTypeImageView: ImageView = view.findViewById(R.id.tierTypeImage)
    private val tierDescriptionTextView: TextView = view.findViewById(R.id.tierDescription)
    private val backgroundImageView: ShapeableImageView = view.findViewById(R.id.tierBackgroundImage)
    private val tierTypeTitleTextView: TextView = view.findViewById(R.id.tierTypeTitle)
    private val tierTypeDescriptionTextView: TextView = view.findViewById(R.id.tierTypeDescription)
    private val subscribeButton: Button = view.findViewById(R.id.subscribeButton)
    private val tierOfferDescriptionTextView: TextView = view.findViewById(R.id.tierOfferDescription)

    private val constraintLayout: ConstraintLayout = view.findViewById(R.id.fragment_subscription_tiers_root)
    private var listener: ISubscriptionTierListener? = listener

    fun bind(item: ISubscriptionTierItem) {
        // Each lambda captures the item passed to this bind call, so a recycled holder reports the
        // item it currently shows, not an earlier one.
        subscribeButton.setOnClickListener {
            listener?.onSubscriptionTierSubscribeClicked(item)
        }

        constraintLayout.setOnClickListener {
            listener?.onSubscriptionTierClicked(item)
        }

        // Runs later on the view's message queue and sets the row height to half the screen height
        // minus 96 pixels. For example, a 2000 px tall screen gives 1000 - 96 = 904 px.
        constraintLayout.post {
            val layoutParams = constraintLayout.layoutParams
            val screenHeight = constraintLayout.context.resources.displayMetrics.heightPixels
            layoutParams.height = (screenHeight / 2) - 96
            constraintLayout.layoutParams = layoutParams
        }

        tierHeadlineTextView.text = item.headline

        // Locale.ROOT lowercases the same way on every device locale, so "PREMIUM" or "Premium"
        // matches. Any other value, including an empty string, gets the pro icon.
        val type = item.type.toLowerCase(Locale.ROOT)
        if (type == "premium") {
            tierTypeImageView.setImageResource(R.drawable.ic_hint_premium_icon)
        } else {
            tierTypeImageView.setImageResource(R.drawable.ic_hint_pro_icon)
        }

        tierDescriptionTextView.text = item.description
        tierTypeTitleTextView.text = item.typeTitle
        tierTypeDescriptionTextView.text = item.typeDescription

        // The placeholder drawable shows until the image at imageUrl has loaded. fitCenter scales
        // the image to fit inside the view.
        Glide.with(backgroundImageView.context).load(item.imageUrl)
            .placeholder(R.drawable.default_image_food)
            .fallback(R.drawable.default_image_food)
            .fitCenter()
            .into(backgroundImageView)

        // Receives the raw type string, not the lowercased one used for the icon.
        Utils.setupOfferDescription(item.type, tierOfferDescriptionTextView)
    }
}
