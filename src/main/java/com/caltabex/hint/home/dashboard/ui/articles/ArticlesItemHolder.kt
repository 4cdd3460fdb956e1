/*
 * Binds one article to a card view: the image is loaded through Glide with a rounded-corner
 * transform, and the title and description are filled in. The card is either as wide as its parent
 * or a fixed width. The click listener is set once per holder and reads articleUrl, which each
 * bind overwrites, so a recycled holder always reports its latest article. Before the first bind
 * the URL is null and clicks do nothing.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import kotlinx.android.extensions.LayoutContainer

/**
 * The layout comes from the companion, so the inflated view always matches type.
 */
class ArticlesItemHolder(parent: ViewGroup, private val listener: IArticleItemListener) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    override val containerView: View
        get() = itemView

    /**
     * Dimensions are read once per holder rather than on every bind.
     */
    private val imageWidth = itemView.context.resources.getDimensionPixelSize(R.dimen.articles_image_width)
    private val imageHeight = itemView.context.resources.getDimensionPixelSize(R.dimen.articles_image_height)
    private val horizontalLayoutItemWidth = itemView.context.resources.getDimensionPixelSize(R.dimen.articles_horizontal_layout_item_width)

    private var articleUrl: String? = null

    init {
        itemView.setOnClickListener {
            articleUrl?.let {
                // The title is read from the text view at click time, which bind last set to the
                // model's title.
                listener.onArticleClicked(it, itemView.findViewById<TextView>(R.id.articles_info_title).text.toString())
            }
        }
    }

    fun bind(model: ArticlesItem, isVerticalLayout: Boolean = false) {
        // Callers that omit the flag get the fixed horizontal width.
        if (isVerticalLayout) {
            itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            itemView.layoutParams.width = horizontalLayoutItemWidth
        }
        // With an empty url no request is made and the default image is shown.
        if (model.articleImageUrl.isNotEmpty()) {
            // The placeholder image shows while the request loads.
            Glide.with(itemView.context)
                    .load(model.articleImageUrl)
                    .apply(
                            RequestOptions.bitmapTransform(
                                    RoundedCornersTransformation(
                                            imageWidth,
                                            imageHeight,
                                            32,
                                            0
                                    )
                            )
                    )
                    .placeholder(R.drawable.default_image_blog)
                    .fallback(R.drawable.default_image_blog)
                    .into(itemView.findViewById<ImageView>(R.id.articles_info_image))
        } else {
            // Clearing cancels any load still pending for this recycled view, so an earlier
            // article's image cannot replace the default one.
            Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.articles_info_image))
            itemView.findViewById<ImageView>(R.id.articles_info_image).setImageResource(R.drawable.default_image_blog)
        }
        itemView.findViewById<TextView>(R.id.articles_info_title).text = model.articleTitle
        itemView.findViewById<TextView>(R.id.articles_info_description).text = model.articleDescription
        // Saved for the click listener set up in init.
        articleUrl = model.articleUrl
    }

    companion object {
        /**
         * Exposed as a static field so Java code can read the layout id.
         */
        @JvmField
        val type = R.layout.layout_article_item
        private val layout = type
    }
}
