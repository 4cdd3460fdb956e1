/*
 * Provides the row a suggestions list shows when it has no results, inflated from the empty-list
 * layout. Tapping the row's text container opens an email composer addressed to the support
 * address held in string resources.
 */
package com.caltabex.hint.log.suggestions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer

class EmptyResultsViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
    ), LayoutContainer {
    /**
     * Both values hold the same layout id, so an adapter can use the layout id itself as this
     * row's view type.
     */
    companion object {
        private val layout = R.layout.suggestions_list_empty_layout
        val type = R.layout.suggestions_list_empty_layout
    }

    /**
     * Returns itemView so LayoutContainer's synthetic view lookups search only this row.
     */
    override val containerView: View?
        get() = itemView

    init {
        itemView.findViewById<LinearLayout>(R.id.empty_search_text_container).setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            // The RFC 822 MIME type limits the share targets to apps that handle email messages.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(itemView.resources.getString(R.string.support_caltabex_com)))
            // startActivity throws ActivityNotFoundException when no installed app accepts the
            // intent; catching it makes the tap a no-op instead of a crash.
            try {
                itemView.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No app available to handle sending mail
            }
        }
    }
}
