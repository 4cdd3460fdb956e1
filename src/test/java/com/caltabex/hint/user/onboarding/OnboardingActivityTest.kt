package com.caltabex.hint.user.onboarding

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.intro.IntroVideoActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/** Onboarding, opened for a signed-in user whose server profile is incomplete. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var onboarding: OnboardingActivity

    /**
     * Signs [email] in with [profile] (or none) on the server, then taps "get started" on the intro
     * video, which opens onboarding with the server's incomplete profile.
     */
    private fun open(email: String, profile: Map<String, Any>?): String {
        AppTestSupport.server
        AppTestSupport.freshInstall(app)
        val login = AppTestSupport.signIn(app, email)
        profile?.let { AppTestSupport.call("POST", "/api/users/profile?version=2", mapOf("userProfile" to it), login.accessToken) }
        val intro = Robolectric.buildActivity(IntroVideoActivity::class.java, Intent(app, IntroVideoActivity::class.java)).setup().get()
        intro.findViewById<TextView>(R.id.get_started).performClick()
        val started = AppTestSupport.nextStarted(intro)
        assertTrue(started.hasExtra("EXTRA_USER_PROFILE"))
        onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, started).setup().get()
        settle()
        return login.accessToken!!
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private val position get() = onboarding.findViewById<ViewPager2>(R.id.onboarding_slider).currentItem

    private val page: Fragment get() = onboarding.supportFragmentManager.findFragmentByTag("f$position")!!

    private val profile get() = ViewModelProvider(onboarding)[OnboardingViewModel::class.java].userProfile!!

    /** Taps the page's next (or submit) button, as shown. */
    private fun next() {
        val agree = onboarding.findViewById<TextView>(R.id.agree_and_next)
        if (agree.isShown) agree.performClick()
        else onboarding.findViewById<TextSwitcher>(R.id.onboarding_next).currentView.performClick()
        settle()
    }

    private fun <T : android.view.View> view(id: Int): T = page.requireView().findViewById(id)

    private fun tapItem(list: Int, index: Int) {
        view<RecyclerView>(list).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun newUserFillsEveryPageAndLandsHome() {
        // A zone whose local hour now lies within its UTC offset of a day's edge (UTC+14 from 10:00 UTC,
        // UTC-11 before): a date shifted by the offset would land on another day.
        TimeZone.setDefault(TimeZone.getTimeZone(if (ZonedDateTime.now(ZoneOffset.UTC).hour < 10) "Pacific/Pago_Pago" else "Pacific/Kiritimati"))
        val token = open("onboard@example.com", null)
        assertEquals(9, onboarding.findViewById<ViewPager2>(R.id.onboarding_slider).adapter!!.itemCount)

        // Name and photo: the image picker hands on to the system picker; its answer is a PNG file.
        view<TextInputLayout>(R.id.onboarding_user_info_full_name).editText!!.setText("Ravi")
        view<android.view.View>(R.id.onboarding_user_info_image_container).performClick()
        val pick = shadowOf(onboarding).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // The file is written just after the pick: decoding it for the preview needs the host JVM to
        // open java.io to Robolectric (--add-opens), so the preview finds no file; the upload, which
        // starts only when the main looper runs, reads it.
        val photo = File(app.cacheDir, "me.png")
        shadowOf(onboarding).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppTestSupport.idleUntil { profile.profilePicture != null }
        next()

        tapItem(R.id.interests_container, 0)
        next()
        view<NumberPicker>(R.id.onboarding_user_dob_date_picker).value = 15
        view<NumberPicker>(R.id.onboarding_user_dob_month_picker).value = 1
        view<NumberPicker>(R.id.onboarding_user_dob_year_picker).value = 1990
        next()
        // Female is shown checked for a new profile, and is what "Next" stores.
        assertTrue(view<RadioButton>(R.id.onboarding_user_gender_female_button).isChecked)
        next()
        // Height in feet and inches, stored in centimetres.
        for ((id, value) in listOf(R.id.user_height_ft_picker to 5, R.id.user_height_inches_picker to 6)) {
            val picker = view<NumberPicker>(id)
            picker.value = value
            shadowOf(picker).onValueChangeListener.onValueChange(picker, 1, value)
        }
        next()
        // Weight typed in kilos.
        view<android.view.View>(R.id.user_profile_weight_value_manual_input).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.weight_picker_user_input)!!.setText("62")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("62 kg", view<TextView>(R.id.user_profile_weight_value).text.toString())
        next()
        view<android.view.View>(R.id.onboarding_user_activity_level_moderate).performClick()
        next()
        view<android.view.View>(R.id.meal_preference_non_veg).performClick()
        next()
        tapItem(R.id.health_conditions_container, 1)
        assertEquals(app.getString(R.string.submit), (onboarding.findViewById<TextSwitcher>(R.id.onboarding_next).currentView as TextView).text)
        next()

        assertEquals(HomeActivity::class.java.name, AppTestSupport.nextStarted(onboarding).component!!.className)
        assertTrue(LoginManager.isOnboardingComplete(app))
        val saved = AppTestSupport.call("GET", "/api/users/profile", token = AccessTokenManager.getUserAccessToken(app))!!
        assertTrue(AccessTokenManager.getUserAccessToken(app) != token)
        assertEquals("Ravi", saved.get("name").asString)
        assertTrue(saved.get("profilePicture").asString.startsWith(AppTestSupport.server.baseUrl() + "/media/upload/"))
        assertEquals("[\"weight_loss\"]", saved.get("interests").toString())
        assertEquals("01-15-1990", saved.get("dob").asString)
        assertEquals("female", saved.get("gender").asString)
        assertEquals(167.64, saved.get("height").asDouble, 0.01)
        assertEquals(62.0, saved.get("weight").asDouble, 0.01)
        assertEquals("metric", saved.get("unitSystem").asString)
        assertEquals("moderate", saved.get("activityLevel").asString)
        assertEquals("nonVegetarian", saved.get("dietPreference").asString)
        assertEquals("[\"diabetes\"]", saved.get("healthConditions").toString())
    }

    @Test
    fun knownNameSkipsNamePageAndPagesCheckTheirDetails() {
        // A profile with a name, imperial height and no interests yet.
        open("imperial@example.com", mapOf("name" to "Asha", "unitSystem" to "imperial", "height" to 65, "gender" to "female"))
        assertEquals(8, onboarding.findViewById<ViewPager2>(R.id.onboarding_slider).adapter!!.itemCount)
        assertEquals("Welcome back Asha!", view<TextView>(R.id.onboarding_user_interest_title).text.toString())

        // No interest chosen: the page stays and says why.
        next()
        assertEquals(0, position)
        assertEquals(app.getString(R.string.interests_error), ShadowToast.getTextOfLatestToast())
        tapItem(R.id.interests_container, 2)
        next()
        next()
        next()
        // 65 inches become 165.1 cm (5 ft 4 in on the pickers) and the profile turns metric.
        assertEquals(3, position)
        assertEquals(165.1f, profile.height!!, 0.01f)
        assertEquals("metric", profile.unitSystem)
        assertEquals(5, view<NumberPicker>(R.id.user_height_ft_picker).value)
        assertEquals(4, view<NumberPicker>(R.id.user_height_inches_picker).value)
        next()
        next()
        assertEquals("sedentary", profile.activityLevel)
        next()
        next()
        // A woman's list of health conditions, with "none" chosen until another is tapped.
        assertEquals(6, view<RecyclerView>(R.id.health_conditions_container).adapter!!.itemCount)
        assertEquals(listOf("none"), profile.healthConditions)
    }

    @Test
    fun february29InANonLeapYearBecomesThe28th() {
        open("leap@example.com", mapOf("name" to "Mira"))
        tapItem(R.id.interests_container, 0)
        next()
        // Day 29, then February (1980 is a leap year), then 1990, as a user scrolls the pickers.
        for ((id, value) in listOf(R.id.onboarding_user_dob_date_picker to 29, R.id.onboarding_user_dob_month_picker to 2,
                R.id.onboarding_user_dob_year_picker to 1990)) {
            val picker = view<NumberPicker>(id)
            picker.value = value
            shadowOf(picker).onValueChangeListener.onValueChange(picker, 1, value)
        }
        assertEquals(28, view<NumberPicker>(R.id.onboarding_user_dob_date_picker).maxValue)
        assertEquals(28, view<NumberPicker>(R.id.onboarding_user_dob_date_picker).value)
        next()
        assertEquals("02-28-1990", profile.dob)
    }

    @Test
    fun imperialUserWithNoHeightStartsAt160Cm() {
        open("noheight@example.com", mapOf("name" to "Asha", "unitSystem" to "imperial", "gender" to "female"))
        tapItem(R.id.interests_container, 0)
        next()
        next()
        next()
        // The 160 cm default is already in centimetres: it shows as 5 ft, not the 7 ft maximum.
        assertEquals(3, position)
        assertEquals(160f, profile.height!!, 0.01f)
        assertEquals(5, view<NumberPicker>(R.id.user_height_ft_picker).value)
    }
}
