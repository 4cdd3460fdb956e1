/*
 * Callback for article taps, passing the article's URL and title.
 */
package com.caltabex.hint.home.dashboard.ui.articles

interface IArticleItemListener {

    fun onArticleClicked(articleUrl: String, title: String)
}
