/*
 * Robolectric tests of the account settings screen. Each test signs a user in with a profile,
 * marks a device token registered, and opens the screen through its own launch intent. The delete
 * test first cancels the confirmation sheet and checks that the server still answers for the user.
 * It then confirms and checks the toast, the cleared access token, the emptied registered token,
 * and that the old token now gets 401. The logout test checks the same local sign-out state
 * without asking the server.
 */
package com.caltabex.hint.user

import android.app.Activity
import android.view.View
import com.caltabex.hint.R
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.UserAccountDeleteFragment
import com.caltabex.hint.user.ui.UserAccountSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account's contact, log out, and delete the account (up to the process ending). */
@RunWith(RobolectricTestRunner::class)
class UserAccountSettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(email: String): UserAccountSettingsActivity {
        // The profile must exist before launch, because the screen is only trusted once it shows
        // this email.
        AppTestSupport.signInWithProfile(app, email)
        // Registered as HomeActivity leaves it.
        Preferences.setFCMTokenRegistered(app, "local-token")
        // launchActivity needs a caller; the intent it starts is taken from the caller's shadow
        // and used to build the screen, so the real launch extras reach it.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserAccountSettingsActivity.launchActivity(caller)
        val account = Robolectric.buildActivity(UserAccountSettingsActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The email arrives asynchronously, so the screen is polled until it shows the signed-in
        // address before the label is checked.
        AppTestSupport.idleUntil { account.findViewById<android.widget.TextView>(R.id.activity_user_email).text.toString() == email }
        assertEquals(app.getString(R.string.email_lbl), account.findViewById<android.widget.TextView>(R.id.activity_user_email_lbl).text.toString())
        return account
    }

    /**
     * Taps the delete row and waits until the sheet is attached with a view; single() fails the
     * test if no sheet or more than one is shown.
     */
    private fun openDeleteSheet(account: UserAccountSettingsActivity): View {
        account.findViewById<View>(R.id.activity_user_account_delete).performClick()
        AppTestSupport.idleUntil { account.supportFragmentManager.fragments.any { it is UserAccountDeleteFragment && it.view != null } }
        return account.supportFragmentManager.fragments.filterIsInstance<UserAccountDeleteFragment>().single().requireView()
    }

    @Test
    fun deleteRemovesTheUserFromTheServerAndSignsOut() {
        val account = open("account@example.com")
        // Kept before deleting, because sign-out clears the stored token and the server must later
        // be asked with this same one.
        val token = AccessTokenManager.getUserAccessToken(app)
        // Cancel first: the sheet closes and the account stays.
        openDeleteSheet(account).findViewById<View>(R.id.fragment_settings_user_account_cancel).performClick()
        AppTestSupport.idleUntil { account.supportFragmentManager.fragments.none { it is UserAccountDeleteFragment } }
        // This call must not throw, which shows the user still exists after a cancel.
        AppTestSupport.call("GET", "/api/users/me", token = token)

        openDeleteSheet(account).findViewById<View>(R.id.fragment_settings_user_account_delete).performClick()
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.account_deleted_msg) }
        assertNull(AccessTokenManager.getUserAccessToken(app))
        assertEquals("", Preferences.getRegisteredFCMToken(app))
        assertTrue(account.supportFragmentManager.fragments.none { it is UserAccountDeleteFragment })
        // The call is expected to throw now, with a message carrying the 401 status the server
        // gives for the removed user's token.
        val gone = runCatching { AppTestSupport.call("GET", "/api/users/me", token = token) }
        assertTrue(gone.exceptionOrNull()?.message.orEmpty().contains("401"))
        // The process would end 1.5 s later; the clock is not advanced past it here.
    }

    @Test
    fun logOutSignsOutAndDropsTheDeviceToken() {
        val account = open("logout@example.com")
        account.findViewById<View>(R.id.activity_user_account_logout).performClick()
        // Polling on the registered token waits for sign-out to finish before the access token and
        // toast are checked.
        AppTestSupport.idleUntil { Preferences.getRegisteredFCMToken(app) == "" }
        assertNull(AccessTokenManager.getUserAccessToken(app))
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast())
    }
}
