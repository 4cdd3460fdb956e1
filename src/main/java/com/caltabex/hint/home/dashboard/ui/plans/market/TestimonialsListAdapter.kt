/*
 * Binds a fixed list of testimonials to RecyclerView rows, each with a title, name, role, text and
 * a row of rating stars. The list is only read by position and size, and the adapter offers no way
 * to change it. On every bind the star row is rebuilt as image views: full stars, then at most one
 * half star, then empty stars. Each star is 50 by 50 pixels.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.model.TestimonialUiModel

class TestimonialsListAdapter(private val testimonials: List<TestimonialUiModel>) :
    RecyclerView.Adapter<TestimonialsListAdapter.TestimonialViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TestimonialViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.testimonial_item_layout, parent, false)
        return TestimonialViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TestimonialViewHolder, position: Int) {
        // Position must lie within the list, or the lookup throws.
        val testimonial = testimonials[position]
        holder.headingTextView.text = testimonial.title
        holder.nameTextView.text = testimonial.name
        holder.subnameTextView.text = testimonial.role
        holder.descriptionTextView.text = testimonial.testimonial
        addStarsToRatingLayout(
            testimonial.rating.toFloat(),
            holder.starContainerView,
            holder.itemView.context,
        )
    }

    override fun getItemCount(): Int {
        return testimonials.size
    }

    private fun createStarImageView(
        resourceId: Int,
        context: Context,
    ): ImageView {
        val starImageView = ImageView(context)
        starImageView.setImageResource(resourceId)
        // These sizes are raw pixels, not dp, so stars look smaller on denser screens.
        starImageView.layoutParams = LinearLayout.LayoutParams(50, 50)
        return starImageView
    }

    private fun addStarsToRatingLayout(
        rating: Float,
        ratingLayout: LinearLayout,
        context: Context,
    ) {
        // Remove existing star views
        ratingLayout.removeAllViews()

        val fullStars: Int = rating.toInt()
        // Example: rating 3.5 gives 3 full stars and a half star, because 3.5 % 1 = 0.5 > 0;
        // rating 4.0 gives 4 full stars and no half star.
        val hasHalfStar: Boolean = rating % 1 > 0

        // Add full stars
        for (i in 0 until fullStars) {
            ratingLayout.addView(createStarImageView(R.drawable.star_full, context))
        }

        // Add half star if necessary
        if (hasHalfStar) {
            ratingLayout.addView(createStarImageView(R.drawable.star_half, context))
        }

        // Add empty stars
        val emptyStars: Int = 5 - fullStars - if (hasHalfStar) 1 else 0
        for (i in 0 until emptyStars) {
            ratingLayout.addView(createStarImageView(R.drawable.star_empty, context))
        }
    }

    /**
     * Looks up each child view once when the holder is created, so binding needs no further
     * findViewById calls.
     */
    inner class TestimonialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headingTextView: TextView = itemView.findViewById(R.id.headingTextView)
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val subnameTextView: TextView = itemView.findViewById(R.id.subnameTextView)
        val descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)

        val starContainerView: LinearLayout = itemView.findViewById(R.id.starContainer)
    }
}
