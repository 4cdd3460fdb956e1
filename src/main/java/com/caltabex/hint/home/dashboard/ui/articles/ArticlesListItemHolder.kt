/*
 * Inflates and fills one article row. Bind loads the image through Glide with a rounded-corner
 * transform, or shows the default blog image when the URL is empty, then sets the title and
 * description and keeps the link. A single click listener, set once at construction, reads the
 * stored link and passes it with the displayed title to the section handler, so a click acts on
 * whatever item was bound last.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_article_item.view.*

class ArticlesListItemHolder(parent: ViewGroup, private val listener: UserInfoArticlesSectionHandler) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)),
    LayoutContainer {

    companion object {
        private val layout: Int = R.layout.layout_article_item
        /**
         * Reusing the layout resource ID as the view type keeps it distinct from holders that
         * inflate other layouts.
         */
        val type: Int = R.layout.layout_article_item
    }

    // Stays null until the first bind, and a click in that state does nothing.
    private var articleUrl: String? = null
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0

    init {
        imageWidth = itemView.context.resources.getDimensionPixelSize(R.dimen.articles_image_width)
        imageHeight = itemView.context.resources.getDimensionPixelSize(R.dimen.articles_image_height)

        itemView.setOnClickListener {
            articleUrl?.let {
                listener.onArticleClicked(it, itemView.articles_info_title.text.toString())
            }
        }
    }

    override val containerView: View get() {
        return itemView
    }

    fun bind(model: ArticlesListItem) {
        model.articleImageUrl.let {
            if (it.isNotEmpty())
                Glide.with(itemView.context)
                    .load(model.articleImageUrl)
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(imageWidth, imageHeight, 32, 0)))
                    .placeholder(R.drawable.default_image_blog)
                    .fallback(R.drawable.default_image_blog)
                    .into(itemView.articles_info_image)
            else {
                // Clearing cancels any pending load on a recycled row, so an earlier item's image
                // cannot arrive after the default has been set.
                Glide.with(itemView.context).clear(itemView.articles_info_image)
                itemView.articles_info_image.setImageResource(R.drawable.default_image_blog)
            }
        }

        itemView.articles_info_title.text = model.articleTitle
        itemView.articles_info_description.text = model.articleDescription

        articleUrl = model.articleUrl
    }
}
