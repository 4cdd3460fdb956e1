/*
 * Signs a user in with a one-time code under Robolectric, through the real LoginActivity and the
 * AppTestSupport test server. openLogin() prepares a fresh install with the intro already seen,
 * and getCode() taps "get in" and waits for the code sheet. verify() then types a code and taps
 * verify. One test covers a new e-mail user who is refused a wrong code and then goes to
 * onboarding; the other covers a known phone user, the ten-digit rule and "resend code". Each ends
 * by reading /api/users/me with the stored token.
 */
package com.caltabex.hint.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.login.ui.LoginOTPFragment
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Sign in with a one-time code, by e-mail and by phone. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the sign-in screen as the splash and the intro video do. */
    private fun openLogin(): LoginActivity {
        // The server is read first, then the host is started and the install is wiped; the phone
        // test also reads the server before making its account.
        AppTestSupport.server
        AppTestSupport.startHost()
        AppTestSupport.freshInstall(app)
        // Marking the intro as done lets the sign-in screen open directly.
        LoginManager.setIntroDone(app, true)
        return Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
    }

    /** Taps "get in" and waits for the code sheet that the server's attempt opens. */
    private fun getCode(login: LoginActivity): View {
        login.findViewById<TextView>(R.id.login_get_in).performClick()
        var sheet: LoginOTPFragment? = null
        AppTestSupport.idleUntil {
            // The code sheet shows only after the server answers, so the looper is idled until the
            // fragment exists and has a view.
            sheet = login.supportFragmentManager.fragments.filterIsInstance<LoginOTPFragment>().firstOrNull()
            sheet?.view != null
        }
        return sheet!!.requireView()
    }

    /** Pastes [code] into the six fields and taps verify. */
    private fun verify(sheet: View, code: String) {
        // The whole code goes into the first field, and the verify button must be enabled before
        // it is tapped.
        sheet.findViewById<EditText>(R.id.pin1).setText(code)
        assertTrue(sheet.findViewById<TextView>(R.id.login_otp_verify).isEnabled)
        sheet.findViewById<TextView>(R.id.login_otp_verify).performClick()
    }

    @Test
    fun emailCodeSignsNewUserInAndOpensOnboarding() {
        val login = openLogin()
        login.findViewById<TextView>(R.id.login_using_email).performClick()
        login.findViewById<EditText>(R.id.login_email_entry_field).setText("new.user@example.com")
        val sheet = getCode(login)
        assertTrue(sheet.findViewById<TextView>(R.id.login_otp_sub_title).text.contains("new.user@example.com"))

        // A wrong code is refused and nothing is stored.
        val code = AppTestSupport.server.lastOtp("new.user@example.com")
        // A code that is sure to differ from the real one: "222222" if the real code is "111111",
        // otherwise "111111".
        verify(sheet, if (code == "111111") "222222" else "111111")
        val invalid = sheet.findViewById<TextView>(R.id.login_entry_field_invalid_otp)
        AppTestSupport.idleUntil { invalid.visibility == View.VISIBLE }
        assertFalse(LoginManager.isSignedIn(app))

        verify(sheet, code)
        val next = AppTestSupport.nextStarted(login)
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        // A correct code starts onboarding for this new user and finishes the sign-in screen.
        assertTrue(login.isFinishing)
        val token = AccessTokenManager.getUserAccessToken(app)!!
        assertEquals("new.user@example.com", AppTestSupport.call("GET", "/api/users/me", token = token)!!.get("email").asString)
    }

    @Test
    fun phoneNeedsTenDigitsAndKnownUserGoesHome() {
        // The number already has an account with a complete profile.
        val phone = "+919876543210"
        AppTestSupport.server
        AppTestSupport.call("POST", "/api/users/", mapOf("phoneNumber" to phone))
        // Making and verifying the account on the server first gives a known user with a token for
        // the profile call.
        val known = AppTestSupport.call("POST", "/api/users/verify_user_account",
            mapOf("phoneNumber" to phone, "code" to AppTestSupport.server.lastOtp(phone)))!!
        AppTestSupport.call("POST", "/api/users/profile?version=2", mapOf("userProfile" to mapOf(
            "name" to "Arjun", "unitSystem" to "metric", "activityLevel" to "high", "gender" to "male",
            "height" to 175, "weight" to 72, "dob" to "07-21-1988", "interests" to listOf("muscle_gain"),
            "healthConditions" to listOf("none"))), known.get("accessToken").asString)

        val login = openLogin()
        // Phone comes first (remote config enables it); only exactly ten digits enable "get in".
        val number = login.findViewById<EditText>(R.id.login_number_entry_field)
        assertEquals(View.VISIBLE, number.visibility)
        number.setText("987654321")
        assertFalse(login.findViewById<TextView>(R.id.login_get_in).isEnabled)
        // Nine and eleven digits both leave "get in" disabled.
        number.setText("98765432100")
        assertFalse(login.findViewById<TextView>(R.id.login_get_in).isEnabled)
        number.setText("9876543210")
        assertTrue(login.findViewById<TextView>(R.id.login_get_in).isEnabled)

        val sheet = getCode(login)
        // Only ten digits are typed, yet the sheet shows the full number with +91, so the prefix
        // is added before the code is requested.
        assertTrue(sheet.findViewById<TextView>(R.id.login_otp_sub_title).text.contains(phone))
        // "Resend code" on the open sheet: the code printed last is the one that it accepts.
        val first = AppTestSupport.server.lastOtp(phone)
        sheet.findViewById<View>(R.id.login_otp_resend_button).performClick()
        // Waits until the server has issued a new code, so that verify uses the code from the
        // resend and not the first one.
        AppTestSupport.idleUntil { AppTestSupport.server.lastOtp(phone) != first }
        verify(sheet, AppTestSupport.server.lastOtp(phone))
        assertEquals(HomeActivity::class.java.name, AppTestSupport.nextStarted(login).component!!.className)
        // The analytics event is read from the log under its tag, with the phone method.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "logEvent signup_completed {method=phonenumber}" })
        // The stored token must belong to the account made at the start, not to a new one.
        assertEquals(known.get("userID").asString,
            AppTestSupport.call("GET", "/api/users/me", token = AccessTokenManager.getUserAccessToken(app))!!.get("id").asString)
    }
}
