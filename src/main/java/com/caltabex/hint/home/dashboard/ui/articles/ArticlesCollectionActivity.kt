/*
 * Shows a screen of grouped articles in a vertical list. On create it lays out the views and
 * observes the data manager's success and error live data, then starts the fetch inside the
 * runIfAuthenticated block. Each success emission hides the spinner and turns the map of groups
 * into a flat list: a header, then a section of at most four shuffled articles. That list goes to
 * the adapter. An error emission hides the spinner and shows a snackbar. Clicks come back through
 * the two listener interfaces: an article opens a web view, and a header's action label opens the
 * full list for that group.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.ui.AccessTokenExtensions
import com.caltabex.hint.common.ui.CustomWebViewActivity
import com.caltabex.hint.home.dashboard.server.ArticlesDataManager
import com.caltabex.hint.home.dashboard.ui.common.ISectionHeaderListener
import com.caltabex.hint.home.dashboard.ui.common.SectionHeader
import com.google.android.material.snackbar.Snackbar

class ArticlesCollectionActivity : AppCompatActivity(), IArticleItemListener, ISectionHeaderListener {

    private val articlesDataManager = ArticlesDataManager()
    /**
     * Created on the first success emission and then reused, so later emissions are diffed against
     * the list it already shows.
     */
    private var articlesCollectionAdapter: ArticlesCollectionAdapter? = null
    private lateinit var articlesCollectionRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    /**
     * First read in onCreate after setContentView, so the lookup finds the inflated view.
     */
    private val closeImage: ImageView by lazy {
        findViewById<ImageView>(R.id.articles_collection_close)
    }

    /**
     * The title is used only for the log line and as the web view's title.
     */
    override fun onArticleClicked(articleUrl: String, title: String) {
        Log.d("ArticlesCollectionActivity", "Article clicked: $title")
        CustomWebViewActivity.launchActivity(this, articleUrl, title)
    }


    companion object {
        fun launchActivity(context: Context) {
            val intent = Intent(context, ArticlesCollectionActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_collection)
        articlesCollectionRecyclerView = findViewById(R.id.articles_collection_recycler_view)
        progressBar = findViewById(R.id.articles_collection_loading)
        articlesCollectionRecyclerView.layoutManager = LinearLayoutManager(this)
        closeImage.setOnClickListener {
            finish()
        }

        // Bound to this activity's lifecycle, so updates stop arriving once it is destroyed.
        articlesDataManager.articlesLiveData.observe(this@ArticlesCollectionActivity) { articlesMap ->
            progressBar.visibility = View.GONE
            if (articlesCollectionAdapter == null) {
                articlesCollectionAdapter = ArticlesCollectionAdapter(this, this)
            }
            // Only converts each raw blog into an ArticlesItem; nothing is trimmed here, and
            // trimming happens at take(4).
            val limitedArticlesMap = articlesMap.mapValues { entry ->
                entry.value.map { ArticlesItem.build(it) }
            }

            val item = mutableListOf<IArticlesCollectionItem>()
            limitedArticlesMap.forEach { entry ->
                item.add(SectionHeader(entry.key, Hint.applicationContext.getString(R.string.view_all)))
                // A group of 10 articles shows 4 picked at random, and the pick changes on every
                // emission. A group of 2 shows both, and an empty group still gets its header and
                // an empty section.
                val randomItems = entry.value.shuffled().take(4)
                item.add(ArticlesSection(randomItems))
            }
            articlesCollectionAdapter?.setItem(item)
            // The same adapter instance is set again on every emission.
            articlesCollectionRecyclerView.adapter = articlesCollectionAdapter
        }

        articlesDataManager.articlesErrorLiveData.observe(this@ArticlesCollectionActivity) { message ->
            progressBar.visibility = View.GONE
            Snackbar.make(articlesCollectionRecyclerView, message, Snackbar.LENGTH_LONG).show()
        }

        // Nothing is fetched and the spinner stays hidden unless runIfAuthenticated runs this
        // block; the value it passes in goes straight to fetchAllArticles.
        with(AccessTokenExtensions) {
            runIfAuthenticated {
                progressBar.visibility = View.VISIBLE
                articlesDataManager.fetchAllArticles(it)
            }
        }
        CommonEventsTracker.logCustomEvent(this, "blogs_collection_screen_viewed", null)

    }

    override fun onSectionHeaderActionLabelClicked(model: SectionHeader, position: Int) {
        ArticlesListActivity.launchActivity(this, model.headerName)
    }

}
