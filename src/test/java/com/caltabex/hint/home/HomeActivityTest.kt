/*
 * Signs in a user with a complete profile, starts HomeActivity through its full setup, and waits
 * for its bottom navigation to become visible.
 */
package com.caltabex.hint.home

import android.view.View
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HomeActivity for a signed-in user with a complete profile shows its bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun signedInUserSeesBottomNavigation() {
        val app = RuntimeEnvironment.getApplication()
        AppTestSupport.signInWithProfile(app, "home@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        // idleUntil is the only check here; it runs queued work until the navigation's visibility
        // is VISIBLE.
        AppTestSupport.idleUntil { navigation.visibility == View.VISIBLE }
    }
}
