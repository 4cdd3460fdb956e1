package com.caltabex.hint.login

import android.content.Intent
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.intro.IntroVideoActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.UserAccountSettingsActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** Session refresh before a call, a refused refresh, and log out from account settings. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()

    /** [token] with its expiry an hour ago, as a stored token looks after a long pause. */
    private fun expired(token: String): String {
        val parts = token.split(".")
        val claims = Gson().fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
        claims.addProperty("exp", System.currentTimeMillis() / 1000 - 3600)
        return parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray()) + "." + parts[2]
    }

    /**
     * Stores an expired access token beside [refreshToken], as a process start finds them, and taps
     * "get started" on the intro video, which fetches the profile of a signed-in user.
     */
    private fun getStartedWithExpiredToken(login: LoginResult, refreshToken: String): IntroVideoActivity {
        AccessTokenManager.setTokens(app, expired(login.accessToken!!), refreshToken)
        AppTestSupport.resetTokenCache(app)
        val intro = Robolectric.buildActivity(IntroVideoActivity::class.java, Intent(app, IntroVideoActivity::class.java)).setup().get()
        intro.findViewById<TextView>(R.id.get_started).performClick()
        return intro
    }

    private fun signIn(email: String): LoginResult {
        AppTestSupport.server
        AppTestSupport.freshInstall(app)
        return AppTestSupport.signInWithProfile(app, email)
    }

    @Test
    fun expiredTokenIsRefreshedBeforeTheProfileCall() {
        val login = signIn("session.refresh@example.com")
        val intro = getStartedWithExpiredToken(login, login.refreshToken!!)
        assertEquals(HomeActivity::class.java.name, AppTestSupport.nextStarted(intro).component!!.className)

        // The forged expired token fails the server's signature check; the refreshed one passes.
        val token = AccessTokenManager.getUserAccessToken(app)!!
        assertEquals(login.userID, AppTestSupport.call("GET", "/api/users/me", token = token)!!.get("id").asString)
        assertTrue(AccessTokenManager.lastRefreshTimeStamp > 0)
    }

    @Test
    fun refusedRefreshSignsTheUserOut() {
        val login = signIn("session.stale@example.com")
        val intro = getStartedWithExpiredToken(login, "no-longer-known")
        AppTestSupport.idleUntil { !LoginManager.isSignedIn(app) }
        assertNull(shadowOf(intro).nextStartedActivity)
    }

    @Test
    fun logOutFromAccountSettingsClearsTheSession() {
        signIn("session.logout@example.com")
        // The settings row opens the screen from the home activity.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        UserAccountSettingsActivity.launchActivity(caller)
        val settings = Robolectric.buildActivity(UserAccountSettingsActivity::class.java,
            shadowOf(caller).nextStartedActivity).setup().get()
        val shown = settings.findViewById<TextView>(R.id.activity_user_email)
        AppTestSupport.idleUntil { shown.text.toString() == "session.logout@example.com" }

        settings.findViewById<TextView>(R.id.activity_user_account_logout).performClick()
        assertFalse(LoginManager.isSignedIn(app))
        assertEquals("", com.caltabex.hint.common.Preferences.getPrefString(app, "REFRESH_TOKEN"))
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast())
        // The process would end 1.5 s later (exitProcess): the test stops here and drops that step.
        settings.findViewById<android.view.View>(R.id.activity_user_account_loading).handler.removeCallbacksAndMessages(null)
    }
}
