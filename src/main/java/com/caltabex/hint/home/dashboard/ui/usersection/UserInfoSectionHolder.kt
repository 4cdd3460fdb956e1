/*
 * Binds the greeting header row: it loads the profile picture with Glide or shows the default
 * image, hides the picture during the first-time experience, and shows the greeting text. The icon
 * size is read once in init, and a click on the profile image is forwarded to
 * UserInfoSectionHandler.
 */
package com.caltabex.hint.home.dashboard.ui.usersection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_userinfo_section.view.*

class UserInfoSectionHolder(
        parent: ViewGroup,
        private val listener: UserInfoSectionHandler) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_userinfo_section, parent, false)),
        LayoutContainer {

    // Profile icon size in pixels, passed as both width and height to the rounded-corner
    // transform.
    private val requiredDimen: Int

    init {
        requiredDimen = itemView.context.resources.getDimensionPixelSize(R.dimen.user_home_profile_icon_size)
        itemView.userinfo_profile_image.setOnClickListener {
            listener.onUserProfileImageClicked()

        }
    }

    companion object {
        private const val layout = R.layout.layout_userinfo_section
        const val type = layout
    }

    fun bind(model: UserInfoSection) {
        // The placeholder covers the time until the remote image finishes loading.
        if (!model.userImageUrl.isNullOrEmpty()) {
            Glide.with(itemView.context)
                    .load(model.userImageUrl)
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(requiredDimen, requiredDimen, 10, 0)))
                    .placeholder(R.drawable.user_default_profile_image)
                    .fallback(R.drawable.user_default_profile_image)
                    .into(itemView.userinfo_profile_image)
        } else {
            // Clearing cancels any load still pending from an earlier bind of this recycled view,
            // so an old picture cannot overwrite the default image set next.
            Glide.with(itemView.context).clear(itemView.userinfo_profile_image)
            itemView.userinfo_profile_image.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.user_default_profile_image))
        }
        // Hiding the image also removes its click target.
        itemView.userinfo_profile_image.visibility = if(model.isFirstTimeExperience) View.GONE else View.VISIBLE
        itemView.userinfo_profile_name.text = model.greetingMessage

    }

    override val containerView: View?
        get() = itemView

}
