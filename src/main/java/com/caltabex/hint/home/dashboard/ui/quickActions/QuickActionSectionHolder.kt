/*
 * The dashboard holder for the quick action section. It owns a nested two-column grid whose
 * adapter is created once and reused. Each bind passes the section's list into that adapter.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_quick_action_section.view.*

class QuickActionSectionHolder(parent: ViewGroup, listener: IQuickActionListener) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    companion object {

        const val type = R.layout.layout_quick_action_section
        private const val layout = R.layout.layout_quick_action_section
    }

    // The adapter lives as long as this holder, so later binds diff against the list from the
    // previous bind.
    private val adapter: QuickActionGridAdapter = QuickActionGridAdapter(listener)

    init {
        // The span count of 2 gives two cells per row.
        itemView.quick_action_list.layoutManager = GridLayoutManager(itemView.context, 2)
        itemView.quick_action_list.adapter = adapter
        // The decoration is added once here; adding it in bind would stack another decoration on
        // each rebind.
        itemView.quick_action_list.addItemDecoration(QuickActionListItemDecoration())
    }

    override val containerView: View?
        get() = itemView

    fun bind(model: QuickActionSection) {
        // This goes through the adapter's items setter, which diffs or fully reloads.
        adapter.items = model.quickActions
    }
}
