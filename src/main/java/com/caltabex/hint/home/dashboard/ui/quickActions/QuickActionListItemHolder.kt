/*
 * Inflates one quick action cell and binds its title, icon and optional "new" badge. A tap records
 * a badge-seen time for some action types and then notifies the listener.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_quick_action.view.*

class QuickActionListItemHolder(parent: ViewGroup, private var listener: IQuickActionListener) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    companion object {
        /**
         * The layout id doubles as this holder's view type constant.
         */
        const val type: Int = R.layout.layout_quick_action
        private const val layout: Int = R.layout.layout_quick_action

    }

    // LayoutContainer uses itemView as the root for synthetic view lookups.
    override val containerView: View?
        get() = itemView

    fun bind(model: QuickActionListItem, position: Int) {
        itemView.quick_action_title.text = model.title
        itemView.quick_action_icon.setImageResource(resourceFromName(model.icon))

        // Only MY_RECIPES can show the badge, and only until Utils reports it as seen. Every other
        // path sets GONE explicitly, so a recycled cell never keeps a badge from an earlier bind.
        if (model.type != null && model.type == QuickActionTypes.MY_RECIPES) {
            val context = itemView.context
            val seenBadge = Utils.hasSeenMyRecipesBadge(context)

            if (!seenBadge) {
                itemView.quick_action_badge.visibility = View.VISIBLE
                itemView.quick_action_badge.setText(R.string.lbl_new)
            } else {
                itemView.quick_action_badge.visibility = View.GONE
            }
        } else {
            itemView.quick_action_badge.visibility = View.GONE
        }

        itemView.setOnClickListener {
            // The seen time is saved before the listener runs. PRO_WORKOUTS and MY_RECIPES each
            // write their own preference, and other types write nothing.
            if (model.type == QuickActionTypes.PRO_WORKOUTS) {
                Preferences.setProWorkoutsBadgeSeenTime(
                    itemView.context,
                    System.currentTimeMillis()
                )
            } else if (model.type == QuickActionTypes.MY_RECIPES) {
                Preferences.setMyRecipesBadgeSeenTime(
                    itemView.context,
                    System.currentTimeMillis()
                )
            }

            // The position passed on is the one captured at bind time.
            listener.onQuickActionClicked(model, position)
        }
    }

    private fun resourceFromName(value: String): Int {
        // Resolves the icon string as a drawable name in this app's package; getIdentifier returns
        // 0 when no such drawable exists.
        return itemView.context.resources.getIdentifier(
            value,
            "drawable",
            itemView.context.packageName
        )
    }


}
