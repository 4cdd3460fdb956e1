/*
 * A view holder for grid cells that show no quick action; the adapter binds nothing to it.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class QuickActionEmptyListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
