/*
 * Declares a callback for switching to a tab named by a string.
 */
package com.caltabex.hint.home.ui

interface INavigateToTabListener {
    fun navigateToTab(tabName: String)
}
