package com.caltabex.hint.home.dashboard

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the home tests share: finding a row by the text it shows, as a person reads the screen. */
object ViewsOnScreen {

    /** Lays [list] out tall enough that every row is bound, then returns the view showing [text]. */
    fun find(list: View, text: String): View? {
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        list.measure(exactly(1080), exactly(20000))
        list.layout(0, 0, 1080, 20000)
        return search(list, text)
    }

    /** The list row that holds [view] (the holders listen on their row). */
    fun rowOf(view: View): View {
        var row = view
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    /** Opens HomeActivity as the splash does and waits for the dashboard's rows. */
    fun openHome(): Pair<HomeActivity, RecyclerView> =
        Robolectric.buildActivity(HomeActivity::class.java).setup().get().let { it to dashboardOf(it) }

    /** Waits until [home] shows the dashboard with its rows, and returns its list. */
    fun dashboardOf(home: HomeActivity): RecyclerView {
        var list: RecyclerView? = null
        AppTestSupport.idleUntil {
            list = home.supportFragmentManager.findFragmentByTag(HomeActivity.DASHBOARD_TAG)?.view?.findViewById(R.id.fragment_dashboard_list)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        return list!!
    }

    /** The app's screens started since the last look, oldest first (the system's permission prompt is left out). */
    fun startedScreens(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.filter { it.component != null }.toList()

    /**
     * Lets the main looper's clock run in 100 ms steps until [screen] is started, and returns the intent that
     * started it (the transformation launches wait out their animation's length since the last one).
     */
    fun awaitScreen(screen: Class<*>): Intent {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startedScreens().lastOrNull { it.component?.className == screen.name }?.let { return it }
            check(System.currentTimeMillis() < end) { "${screen.simpleName} was not started" }
            Thread.sleep(20)
        }
    }

    private fun search(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { search(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
