/*
 * Binds one tier-detail item into a recycled row. Each of the four text fields and the image is
 * shown when its model value is present and hidden when it is null. The image is loaded through
 * Glide.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.caltabex.hint.R

class SubscriptionTierDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Views are looked up once per holder, so a missing id or a view of another type fails the
     * cast when the holder is built.
     */
    private val headlineTextView = view.findViewById(R.id.tier_details_headline) as TextView
    private val titleTextView = view.findViewById(R.id.tier_details_title) as TextView
    private val subTitleTextView = view.findViewById(R.id.tier_details_subtitle) as TextView
    private val descriptionTextView = view.findViewById(R.id.tier_details_description) as TextView
    private val imageView = view.findViewById(R.id.tier_details_image) as ImageView

    /**
     * Both branches set visibility because holders are reused, so a view shown or hidden for an
     * earlier item must be reset on every bind.
     */
    fun bind(model: ISubscriptionTierDetailsItem) {
        model.headline?.also { headline ->
            headlineTextView.visibility = View.VISIBLE
            headlineTextView.text = headline
        } ?: run {
            headlineTextView.visibility = View.GONE
        }

        model.title?.also { title ->
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = title
        } ?: run {
            titleTextView.visibility = View.GONE
        }

        model.subTitle?.also { subTitle ->
            subTitleTextView.visibility = View.VISIBLE
            subTitleTextView.text = subTitle
        } ?: run {
            subTitleTextView.visibility = View.GONE
        }

        model.description?.also { description ->
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.text = description
        } ?: run {
            descriptionTextView.visibility = View.GONE
        }

        // Only the first URL in the list is loaded. A non-null list keeps the image view visible
        // even when it holds no URL.
        model.images?.also { images ->
            val image: String? = images.firstOrNull()

            imageView.visibility = View.VISIBLE
            Glide.with(imageView.context)
                .load(image)
                .into(imageView)
        } ?: run {
            imageView.visibility = View.GONE
        }
    }
}
