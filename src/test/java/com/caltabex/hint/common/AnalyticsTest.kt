/*
 * Signs in a user with a profile, opens the home and then one tag's articles list, and checks the
 * lines that analytics events leave under the FirebaseAnalytics log tag. Each check reads the log
 * afresh, because ShadowLog keeps every entry written so far in the test.
 */
package com.caltabex.hint.common

import android.content.Intent
import com.caltabex.hint.home.dashboard.ViewsOnScreen
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesListActivity
import com.caltabex.hint.testing.AppTestSupport
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Screen and custom events reach the Firebase Analytics stand-in, which writes them to the log. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Keeps only each entry's message, so checks compare whole lines of the form "logEvent name
     * {params}".
     */
    private fun logged() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun screenAndCustomEventsAreLogged() {
        AppTestSupport.signInWithProfile(app, "events@example.com")
        ViewsOnScreen.openHome()
        // containsAll ignores order and any other entries; the first argument prints the whole log
        // if the check fails.
        assertTrue(logged().toString(), logged().containsAll(listOf("logEvent home_screen_viewed {}",
            "logEvent screen_view {screen_class=HomeActivity, screen_name=DashboardFragment}")))

        // A custom event's parameters go along, as text.
        Robolectric.buildActivity(ArticlesListActivity::class.java,
            Intent(app, ArticlesListActivity::class.java).putExtra("tag", "fitness")).setup()
        assertTrue(logged().contains("logEvent blogs_list_screen_viewed {blog_tag=fitness}"))
    }
}
