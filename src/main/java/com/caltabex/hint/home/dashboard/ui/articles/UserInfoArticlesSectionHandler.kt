package com.caltabex.hint.home.dashboard.ui.articles

/**
 * Callback for article taps, receiving the article's link and displayed title.
 */
interface UserInfoArticlesSectionHandler {
    fun onArticleClicked(articleUrl: String, title: String)
}
