package com.caltabex.hint.common.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltabex.hint.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * A method to display number on bottom navigation menu item (or badge)
 *
 * @param tabResId Bottom bar item to show value
 * @param badgeValue Value to be displayed on top of the menu item
 */
fun BottomNavigationView.setBadge(tabResId: Int, badgeValue: String) {
  // An empty value hides the badge instead of showing blank text; if the tab is not found, nothing
  // happens.
  getOrCreateBadge(this, tabResId)?.apply {
    if (badgeValue.isNotEmpty()) {
      text = badgeValue
      visibility = View.VISIBLE
    } else {
      visibility = View.GONE
    }
  }
}

/**
 * Method to configure (or re-use) a badge if it's already there
 */
private fun getOrCreateBadge(bottomBar: View, tabResId: Int): TextView? {
  return bottomBar.findViewById<ViewGroup>(tabResId)?.let {
    // Inflate the layout for the badge
    return if (it.findViewById<TextView>(R.id.menuItemBadge) == null) {
      // Attached to the tab view, so later calls find this badge and reuse it rather than
      // inflating another.
      LayoutInflater.from(it.context).inflate(R.layout.bottom_nav_badge, it, true)
      it.findViewById(R.id.menuItemBadge)
    } else {
      it.findViewById(R.id.menuItemBadge)
    }
  }
}
