/*
 * Shows the articles for the single tag passed in the launch intent. onCreate binds the views and
 * finishes early when the tag is missing. It then observes the result and error LiveData of
 * ArticlesDataManager before starting the fetch, and either outcome hides the progress bar.
 * Articles under the tag become ArticlesItem rows in a new ArticlesListAdapter, and tapping one
 * opens it in CustomWebViewActivity.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.CustomWebViewActivity
import com.caltabex.hint.home.dashboard.server.ArticlesDataManager
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.google.android.material.snackbar.Snackbar

class ArticlesListActivity : AppCompatActivity(), IArticleItemListener {

    companion object {
        /**
         * The tag must be non-empty; otherwise onCreate shows a snackbar and closes the screen.
         */
        fun launchActivity(context: Context, tag: String) {
            val intent = Intent(context, ArticlesListActivity::class.java)
            intent.putExtra("tag", tag)
            context.startActivity(intent)
        }
    }

    private val articlesDataManager = ArticlesDataManager()

    private lateinit var articlesListRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private val titleTextView: TextView by lazy {
        findViewById<TextView>(R.id.articles_list_title)
    }
    private val closeImage: ImageView by lazy {
        findViewById<ImageView>(R.id.articles_list_close)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_list)

        articlesListRecyclerView = findViewById(R.id.articles_list_recycler_view)
        progressBar = findViewById(R.id.articles_list_loading)
        articlesListRecyclerView.layoutManager = LinearLayoutManager(this)

        val tag = intent.getStringExtra("tag")
        // The return stops the rest of onCreate from running, so no observer or fetch is set up
        // without a tag.
        if (tag.isNullOrEmpty()) {
            Snackbar.make(articlesListRecyclerView, "Tag is missing", Snackbar.LENGTH_LONG).show()
            finish()
            return
        }
        titleTextView.text = FirebaseRemoteConfigManager.getTitleForBlog(tag)
        closeImage.setOnClickListener {
            finish()
        }

        // The emitted map is keyed by tag and only this screen's entry is shown; a missing key
        // hides the spinner but leaves the list empty.
        articlesDataManager.articlesLiveData.observe(this) {
            progressBar.visibility = View.GONE
            val listOfBlogFeatures = it[tag]
            if (listOfBlogFeatures != null) {
                val adapter = ArticlesListAdapter(this)
                // Null fields become empty strings, so every ArticlesItem gets non-null values.
                adapter.items = listOfBlogFeatures.map({
                    ArticlesItem(it.title ?: "", it.description ?: "", it.imageURL ?: "", it.url ?: "")
                })
                articlesListRecyclerView.adapter = adapter
            }
        }

        articlesDataManager.articlesErrorLiveData.observe(this) {
            progressBar.visibility = View.GONE
            Snackbar.make(articlesListRecyclerView, it, Snackbar.LENGTH_LONG).show()
        }

        // Inside the block passed to runIfAuthenticated, the spinner is shown and the fetch for
        // this tag starts with the access token it supplies; the observers above are already in
        // place to receive the result.
        runIfAuthenticated { accessToken ->
            progressBar.visibility = View.VISIBLE
            articlesDataManager.fetchArticlesWithTag(accessToken, tag)
        }

        CommonEventsTracker.logCustomEvent(this, "blogs_list_screen_viewed", mapOf("blog_tag" to tag))

    }

    /**
     * Receives row taps through the listener handed to the adapter and opens the article URL in
     * the in-app web view under its title.
     */
    override fun onArticleClicked(articleUrl: String, title: String) {
        Log.d("ArticlesListActivity", "Article clicked: $title")
        CustomWebViewActivity.launchActivity(this, articleUrl, title)
    }

}
