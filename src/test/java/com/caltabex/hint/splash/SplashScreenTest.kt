package com.caltabex.hint.splash

import android.content.Intent
import android.widget.TextView
import android.widget.VideoView
import com.caltabex.hint.R
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.intro.IntroVideoActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Splash routing after the animation, and the intro video and its "get started". */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private var otherServer: String? = null

    /**
     * This class runs in its own sandbox (native graphics, which the splash animation needs), with
     * its own server: the app is pointed at it here and back at the other sandbox's after.
     */
    @Before
    fun pointAtThisServer() {
        otherServer = System.getProperty("hint.api.base.url")
        System.setProperty("hint.api.base.url", AppTestSupport.server.baseUrl())
        AppTestSupport.startHost()
        AppTestSupport.freshInstall(app)
    }

    @After
    fun pointBack() {
        otherServer?.let { System.setProperty("hint.api.base.url", it) }
    }

    /** Launches the splash as the launcher does and returns what it opens once the animation ends. */
    private fun splashRoute(): Intent {
        AppTestSupport.resetTokenCache(app)
        val splash = Robolectric.buildActivity(SplashScreen::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        return AppTestSupport.nextStarted(splash)
    }

    @Test
    fun newUserSeesIntroVideoAndGetStartedOpensLogin() {
        val intent = splashRoute()
        assertEquals(IntroVideoActivity::class.java.name, intent.component!!.className)

        val intro = Robolectric.buildActivity(IntroVideoActivity::class.java, intent).setup().get()
        val video = shadowOf(intro.findViewById<VideoView>(R.id.videoView))
        assertEquals("android.resource://${app.packageName}/${R.raw.caltabex}", video.videoURIString)
        assertTrue(intro.findViewById<VideoView>(R.id.videoView).isPlaying)

        intro.findViewById<TextView>(R.id.get_started).performClick()
        assertTrue(LoginManager.isIntroDone(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun introDoneRoutesBySignInAndProfile() {
        LoginManager.setIntroDone(app, true)
        assertEquals(LoginActivity::class.java.name, splashRoute().component!!.className)

        // Signed in, nothing entered yet: the server's empty profile is incomplete.
        val login = AppTestSupport.signIn(app, "splash@example.com")
        val onboarding = splashRoute()
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        val passed = onboarding.getParcelableExtra<UserProfile>("EXTRA_USER_PROFILE")!!
        assertNull(passed.name)
        assertFalse(passed.isComplete())

        // A complete profile opens home and is kept on the device.
        AppTestSupport.call("POST", "/api/users/profile?version=2", mapOf("userProfile" to mapOf(
            "name" to "Meera", "unitSystem" to "metric", "activityLevel" to "moderate", "gender" to "female",
            "height" to 158, "weight" to 55, "dob" to "03-02-1992", "interests" to listOf("diet_plan"),
            "healthConditions" to listOf("none"))), login.accessToken)
        assertEquals(HomeActivity::class.java.name, splashRoute().component!!.className)
        assertEquals("Meera", Preferences.getUserProfileFromLocal(app)!!.name)
        assertTrue(LoginManager.isOnboardingComplete(app))

        // The account is gone on the server: the profile call fails and onboarding opens bare.
        AppTestSupport.call("DELETE", "/api/users", token = login.accessToken)
        val bare = splashRoute()
        assertEquals(OnboardingActivity::class.java.name, bare.component!!.className)
        assertFalse(bare.hasExtra("EXTRA_USER_PROFILE"))
    }
}
