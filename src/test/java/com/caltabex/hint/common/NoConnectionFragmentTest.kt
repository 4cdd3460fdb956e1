/*
 * Takes HomeActivity through loss and return of the network by editing Robolectric's shadow
 * ConnectivityManager and calling its registered network callbacks by hand, then counts the
 * NoConnectionFragment dialogs that are showing. The order of steps matters: the active network is
 * cleared before the activity starts, and it is restored before onAvailable is delivered, so the
 * active network and the event agree.
 */
package com.caltabex.hint.common

import android.net.ConnectivityManager
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.NoConnectionFragment
import com.caltabex.hint.home.dashboard.ViewsOnScreen
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Without a network the home shows the offline notice; with it back, the home returns. */
@RunWith(RobolectricTestRunner::class)
class NoConnectionFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Counts only fragments whose dialog is showing, so a dismissed fragment still held by the
     * manager is not counted.
     */
    private fun notices(home: HomeActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<NoConnectionFragment>().filter { it.dialog?.isShowing == true }

    @Test
    fun offlineHomeShowsTheNotice_andTheHomeReturnsWithTheNetwork() {
        AppTestSupport.signInWithProfile(app, "offline@example.com")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept before clearing, so the same network info can be put back later.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        AppTestSupport.idleUntil { notices(home).size == 1 }

        connectivity.setActiveNetworkInfo(online)
        // The callbacks are invoked directly, after the active network is restored.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // single() also checks that exactly one notice is showing at this point.
        notices(home).single().requireView().findViewById<TextView>(R.id.fragment_no_connection_ok).performClick()
        AppTestSupport.idleUntil { notices(home).isEmpty() }
        assertTrue(ViewsOnScreen.dashboardOf(home).isShown)

        // Losing the network while the home is open shows one notice, however often it is lost.
        repeat(2) { connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) } }
        // The test first waits for any notice and then asserts exactly one, so a second dialog
        // added by the repeated loss fails it.
        AppTestSupport.idleUntil { notices(home).isNotEmpty() }
        assertEquals(1, notices(home).size)
    }
}
