/*
 * Follows the path a reader takes through articles. A row on the home tab opens
 * CustomWebViewActivity, "explore more" opens ArticlesCollectionActivity grouped by tag, a tag's
 * "view all" opens ArticlesListActivity, and a row there starts the web view again. Each screen is
 * found as the Intent it was started with and then built by Robolectric from that Intent, so the
 * extras passed between screens are checked on the way. A second test starts the list with no tag.
 */
package com.caltabex.hint.home.dashboard

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.CustomWebViewActivity
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesCollectionActivity
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesListActivity
import com.caltabex.hint.testing.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Articles from the home tab, the collection by tag, one tag's list, and an article in the web view. */
@RunWith(RobolectricTestRunner::class)
class ArticlesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun articlesByTagFromTheHomeTab_openInTheWebViewWithTheirTitle() {
        AppTestSupport.signInWithProfile(app, "reader@example.com")
        val (_, list) = ViewsOnScreen.openHome()
        // Empties the started-activities queue, so awaitScreen sees only screens started from here
        // on.
        ViewsOnScreen.startedScreens()
        // The home tab's articles follow the user's interest (weight_loss), under its title from remote config.
        assertNotNull(ViewsOnScreen.find(list, "Losing weight"))
        ViewsOnScreen.rowOf(ViewsOnScreen.find(list, "Drinking enough water")!!).performClick()
        val page = ViewsOnScreen.awaitScreen(CustomWebViewActivity::class.java)
        // The web view is built from the started Intent, so its title and URL come from the extras
        // the row passed.
        val web = Robolectric.buildActivity(CustomWebViewActivity::class.java, page).setup().get()
        assertEquals("Drinking enough water", web.findViewById<TextView>(R.id.custom_web_view_title).text.toString())
        // The shadow WebView records the last URL loaded, and the expected address is built from
        // the test server's base URL.
        assertEquals(AppTestSupport.server.baseUrl() + "/articles/a7", shadowOf(web.findViewById<WebView>(R.id.custom_web_view)).lastLoadedUrl)

        ViewsOnScreen.find(list, app.getString(R.string.explore_more_button_text))!!.performClick()
        val collection = Robolectric.buildActivity(ArticlesCollectionActivity::class.java,
            ViewsOnScreen.awaitScreen(ArticlesCollectionActivity::class.java)).setup().get()
        val rows = collection.findViewById<RecyclerView>(R.id.articles_collection_recycler_view)
        // The collection fills after setup, so rows are counted only once the adapter has any.
        AppTestSupport.idleUntil { (rows.adapter?.itemCount ?: 0) > 0 }
        // One header and one row of articles for each of the three tags.
        assertEquals(6, rows.adapter!!.itemCount)
        assertNotNull(ViewsOnScreen.find(rows, "Starting to walk"))
        // rowOf climbs from the "Nutrition basics" title to its header row, whose view-all label
        // opens that tag's list.
        ViewsOnScreen.rowOf(ViewsOnScreen.find(rows, "Nutrition basics")!!).findViewById<View>(R.id.section_header_view_all_lbl).performClick()

        val tagList = ViewsOnScreen.awaitScreen(ArticlesListActivity::class.java)
        // The tag travels as the "tag" extra.
        assertEquals("nutrition", tagList.getStringExtra("tag"))
        val one = Robolectric.buildActivity(ArticlesListActivity::class.java, tagList).setup().get()
        assertEquals("Nutrition basics", one.findViewById<TextView>(R.id.articles_list_title).text.toString())
        val items = one.findViewById<RecyclerView>(R.id.articles_list_recycler_view)
        // Three articles are expected under the nutrition tag.
        AppTestSupport.idleUntil { items.adapter?.itemCount == 3 }
        ViewsOnScreen.rowOf(ViewsOnScreen.find(items, "Fibre made simple")!!).performClick()
        val article = ViewsOnScreen.awaitScreen(CustomWebViewActivity::class.java)
        assertEquals(listOf("Fibre made simple", AppTestSupport.server.baseUrl() + "/articles/a3"),
            listOf(article.getStringExtra("title"), article.getStringExtra("url")))
    }

    @Test
    fun theListOfOneTagWithoutATagClosesAtOnce() {
        AppTestSupport.signIn(app, "notag@example.com")
        // The Intent carries no "tag" extra, and the screen is checked right after setup.
        val screen = Robolectric.buildActivity(ArticlesListActivity::class.java, Intent(app, ArticlesListActivity::class.java)).setup().get()
        assertTrue(screen.isFinishing)
    }
}
