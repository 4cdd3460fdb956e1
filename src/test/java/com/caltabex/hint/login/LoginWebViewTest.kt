package com.caltabex.hint.login

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.login.ui.LoginWebView
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Web sign-in through the server's page and its hintapp://auth redirect. */
@RunWith(RobolectricTestRunner::class)
class LoginWebViewTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Taps [button] and returns the sign-in sheet's web view, with the page it loads. */
    private fun openSheet(login: LoginActivity, button: Int): WebView {
        // Tapping a social button opens a new sign-in sheet that holds the web view.
        login.findViewById<TextView>(button).performClick()
        var web: WebView? = null
        AppTestSupport.idleUntil {
            // The last sheet is taken because the Facebook sheet opened first may still be in the
            // fragment manager when the Google one is added.
            web = login.supportFragmentManager.fragments.filterIsInstance<LoginWebView>().lastOrNull()
                ?.view?.findViewById(R.id.fragment_login_web_view)
            web != null
        }
        return web!!
    }

    @Test
    fun googleSignInFollowsServerRedirectAndOpensOnboarding() {
        AppTestSupport.server
        AppTestSupport.startHost()
        AppTestSupport.freshInstall(app)
        LoginManager.setIntroDone(app, true)
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()

        // Remote config enables Facebook; its sheet loads the server's Facebook page.
        assertEquals(View.VISIBLE, login.findViewById<TextView>(R.id.login_using_facebook).visibility)
        val facebook = openSheet(login, R.id.login_using_facebook)
        // The Facebook sheet must point at the server's Facebook login page.
        assertEquals(AppTestSupport.server.baseUrl() + "/api/account/social/login-facebook", shadowOf(facebook).lastLoadedUrl)

        val web = openSheet(login, R.id.login_using_google)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals(AppTestSupport.server.baseUrl() + "/api/account/social/login-google", page)

        // The host's part: the browser loads the page, which redirects to the app's scheme.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        // Redirects are not followed, so the Location header gives the app-scheme address with its
        // token.
        assertTrue(redirect.startsWith("hintapp://auth?token="))
        // The client must claim the hintapp address rather than load it, and taking the token from
        // it signs the user in.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))

        val next = AppTestSupport.nextStarted(login)
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        val me = AppTestSupport.call("GET", "/api/users/me", token = AccessTokenManager.getUserAccessToken(app))!!
        // The server names accounts made through Google with a "google-" prefix on the e-mail.
        assertTrue(me.get("email").asString.startsWith("google-"))
    }
}
