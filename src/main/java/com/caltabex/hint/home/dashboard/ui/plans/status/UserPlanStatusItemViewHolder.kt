/*
 * Fills one list row for a plan step: a checked or unchecked icon, the title, and two cards for
 * expert and contact details that appear only when the item carries them. The outer views are
 * looked up once per holder, while views inside the cards are looked up again on each bind.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R

class UserPlanStatusItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  private val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
  private val statusImageView = view.findViewById<ImageView>(R.id.statusImageView)
  private val expertInfoCardView = view.findViewById<View>(R.id.expertInfoCardView)
  private val contactInfoCardView = view.findViewById<View>(R.id.contactInfoCardView)

  fun bind(item: IUserPlanStatusItem) {
    val imageResId = if(item.completed) R.drawable.ic_user_plan_status_step_checked else R.drawable.ic_user_plan_status_step_unchecked
    statusImageView.setImageResource(imageResId)
    titleTextView.text = item.title

    // Hidden first on every bind, since a recycled holder keeps the visibility left by its
    // previous item.
    expertInfoCardView.visibility = View.GONE
    item.expertInfo?.let {
      expertInfoCardView.visibility = View.VISIBLE
      expertInfoCardView.findViewById<TextView>(R.id.expertNameTextView).text = it.firstName + " " + it.lastName
      expertInfoCardView.findViewById<TextView>(R.id.expertDetailsTextView).apply {
        // Specializations are joined with ", " and years turned to text, so ["A", "B"] and 3 fill
        // the format with "A, B" and "3".
        text = context.resources.getString(R.string.user_plans_status_expert_details,
          it.profile.specializations.joinToString(separator = ", "), it.profile.experienceYears.toString()
        )

        maxLines = 5
        ellipsize = TextUtils.TruncateAt.END
      }
      val expertImageView = expertInfoCardView.findViewById<ImageView>(R.id.expertImageView)
      // Glide shows the default profile image while the picture loads into the view.
      Glide.with(expertImageView.context)
        .load(it.profile.profilePicture)
        .placeholder(R.drawable.user_default_profile_image)
        .into(expertImageView)
    }

    // Reset for the same recycling reason as the expert card.
    contactInfoCardView.visibility = View.GONE
    item.contactInfo?.let {
      contactInfoCardView.visibility = View.VISIBLE
      val contactInfoTitleTextView = contactInfoCardView.findViewById<TextView>(R.id.contactInfoTitleTextView)
      val text = contactInfoTitleTextView.context.resources.getString(R.string.user_plans_status_contact_info_title, it)
      contactInfoTitleTextView.text = text
    }
  }

}
