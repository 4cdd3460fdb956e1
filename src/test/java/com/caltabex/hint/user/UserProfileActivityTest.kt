/*
 * Robolectric tests of profile editing, reached as a user would: Home's settings tab, the profile
 * row, then the profile screen's edit button. openEditSheet returns the screen and its sheet once
 * the sheet's submit button shows. child() waits for dialogs the sheet opens, and pickChip lays
 * out a chip list so its rows exist before one is tapped. The first test changes the picture,
 * name, birth date, gender, units, sizes, interests and health conditions. It then checks both the
 * profile screen and the server's stored profile, including the uploaded image's bytes. The second
 * test submits out-of-range sizes and checks the toasts and the clamped values.
 */
package com.caltabex.hint.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.UserProfileActivity
import com.caltabex.hint.user.ui.UserProfileEditFragment
import com.caltabex.hint.user.ui.healthconditions.UserHealthConditionsBottomSheetFragment
import com.caltabex.hint.user.ui.interests.UserInterestsBottomSheetFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The profile opened from the settings tab, edited in its sheet and saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked image is decoded for the preview
class UserProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Signs [email] in, taps the profile row of Home's settings tab and opens the edit sheet. */
    private fun openEditSheet(email: String): Pair<UserProfileActivity, UserProfileEditFragment> {
        AppTestSupport.signInWithProfile(app, email)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        AppTestSupport.idleUntil { navigation.visibility == View.VISIBLE }
        // Selecting the bottom navigation item switches to the settings tab; its profile row is
        // inflated later, hence the wait.
        navigation.selectedItemId = R.id.action_more
        AppTestSupport.idleUntil { home.findViewById<View>(R.id.fragment_settings_user_profile) != null }
        home.findViewById<View>(R.id.fragment_settings_user_profile).performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The profile has loaded once the name from the signed-in profile, Asha, shows.
        AppTestSupport.idleUntil { text(profile, R.id.user_info_full_name) == "Asha" }
        profile.findViewById<View>(R.id.user_info_edit).performClick()
        AppTestSupport.idleUntil { profile.supportFragmentManager.fragments.any { it is UserProfileEditFragment && it.view != null } }
        val sheet = profile.supportFragmentManager.fragments.filterIsInstance<UserProfileEditFragment>().single()
        // Submit turns visible only once the sheet is ready, so callers get a sheet that takes
        // input.
        AppTestSupport.idleUntil { sheet.requireView().findViewById<View>(R.id.user_profile_submit).visibility == View.VISIBLE }
        return profile to sheet
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun serverProfile(): JsonObject = AppTestSupport.call("GET", "/api/users/profile",
        token = com.caltabex.hint.login.server.AccessTokenManager.getUserAccessToken(app))!!

    /**
     * reified lets the type be checked with is T inside the lambda; single() fails if the sheet
     * holds none or several of that dialog type.
     */
    private inline fun <reified T : DialogFragment> child(sheet: UserProfileEditFragment): T {
        AppTestSupport.idleUntil { sheet.childFragmentManager.fragments.any { it is T && it.view != null } }
        return sheet.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** Taps the sheet's chip at [index] and closes the sheet, which hands the choice back. */
    private fun pickChip(sheet: DialogFragment, listId: Int, index: Int) {
        val list = sheet.requireView().findViewById<RecyclerView>(listId)
        // Without a real layout pass the RecyclerView has no child views. Measuring and laying it
        // out at a fixed 1080 by 2000 creates the rows, so getChildAt(index) finds one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1080, 2000)
        list.getChildAt(index).performClick()
        sheet.dismiss()
        // Dismissal completes asynchronously, so the test waits until the dialog is detached
        // before going on.
        AppTestSupport.idleUntil { !sheet.isAdded }
    }

    @Test
    fun editsEveryFieldFromTheSettingsTabAndSaves() {
        val (profile, sheet) = openEditSheet("profile-edit@example.com")
        val view = sheet.requireView()
        fun field(id: Int) = view.findViewById<EditText>(id)

        // Picture: the picker stand-in hands on to the system picker; the PNG it answers is uploaded.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val image = File(app.cacheDir, "face.png")
        // An 8 by 8 bitmap written as PNG; its bytes are later compared with what the server
        // serves.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        view.findViewById<View>(R.id.user_profile_user_info_image_container).performClick()
        // The pick is started for a result; receiveResult below delivers RESULT_OK with the file's
        // Uri as the picker's answer.
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Submit shows again once the picked image has been handled.
        AppTestSupport.idleUntil { view.findViewById<View>(R.id.user_profile_submit).visibility == View.VISIBLE }

        field(R.id.user_info_full_name).setText("Asha Rao")
        // Date of birth typed in the date picker's text mode.
        view.findViewById<View>(R.id.user_profile_birth_date_value).performClick()
        val picker = child<MaterialDatePicker<*>>(sheet)
        // The header toggle switches the picker from its calendar to text input, whose field
        // appears afterwards.
        picker.requireView().findViewById<View>(R.id.mtrl_picker_header_toggle).performClick()
        AppTestSupport.idleUntil { picker.requireView().findViewById<View>(R.id.mtrl_picker_text_input_date) != null }
        picker.requireView().findViewById<TextInputLayout>(R.id.mtrl_picker_text_input_date).editText!!.setText("07/07/1992")
        picker.requireView().findViewById<View>(R.id.confirm_button).performClick()
        // The sheet shows the date as day, month name and year; the server later receives it as
        // 07-07-1992.
        assertEquals("07, July 1992", (view.findViewById<TextView>(R.id.user_profile_birth_date_value)).text.toString())
        view.findViewById<View>(R.id.user_profile_gender_male).performClick()

        // Metric sizes are taken on "done"; imperial then shows them in inches and pounds.
        field(R.id.user_profile_height_value).setText("170")
        field(R.id.user_profile_height_value).onEditorAction(EditorInfo.IME_ACTION_DONE)
        field(R.id.user_profile_weight_value).setText("65")
        field(R.id.user_profile_weight_value).onEditorAction(EditorInfo.IME_ACTION_DONE)
        view.findViewById<View>(R.id.user_info_units_imperial).performClick()
        // 65 kg shows as 143.0, which is 65 × 2.2.
        assertEquals("66.3", field(R.id.user_profile_height_value).text.toString())
        assertEquals("143.0", field(R.id.user_profile_weight_value).text.toString())
        // The new sizes are typed in imperial units: 70 inches and 190 pounds.
        field(R.id.user_profile_height_value).setText("70")
        field(R.id.user_profile_weight_value).setText("190")

        view.findViewById<View>(R.id.user_profile_interests_value).performClick()
        pickChip(child<UserInterestsBottomSheetFragment>(sheet), R.id.interests_container, 1)
        view.findViewById<View>(R.id.user_profile_health_conditions_value).performClick()
        pickChip(child<UserHealthConditionsBottomSheetFragment>(sheet), R.id.health_conditions_container, 1)

        view.findViewById<View>(R.id.user_profile_submit).performClick()
        AppTestSupport.idleUntil { text(profile, R.id.user_info_full_name) == "Asha Rao" }
        // Though imperial was chosen, the screen shows metric: 70 in × 2.54 = 177.8 cm, and 190 lb
        // gives 86.2 kg.
        assertEquals(listOf("Male", "177.8 (cms)", "86.2 (kgs)", "Weight loss, Muscle gain", "Diabetes"),
            listOf(R.id.user_info_gender, R.id.user_info_height, R.id.user_info_weight,
                R.id.user_info_interests, R.id.user_info_health_conditions).map { text(profile, it) })
        val stored = serverProfile()
        assertEquals("07-07-1992", stored.get("dob").asString)
        assertEquals("male", stored.get("gender").asString)
        assertEquals("imperial", stored.get("unitSystem").asString)
        assertEquals(177.8, stored.get("height").asDouble, 0.01) // 70 in
        assertEquals(86.2, stored.get("weight").asDouble, 0.01) // 190 lb, over 170
        // After picking chip 1, both interests are stored by key, in this order.
        assertEquals("[\"weight_loss\",\"muscle_gain\"]", stored.get("interests").toString())
        assertEquals("[\"diabetes\"]", stored.get("healthConditions").toString()) // "none" gives way
        val picture = stored.get("profilePicture").asString
        // The picture URL must lie under the test server's /media/upload/ path; only its last
        // segment may vary.
        assertEquals(AppTestSupport.server.baseUrl() + "/media/upload/", picture.substringBeforeLast("/") + "/")
        // The bytes served back equal the PNG written above, so the upload kept the file
        // unchanged.
        assertArrayEquals(image.readBytes(), URL(picture).readBytes())
    }

    @Test
    fun outOfRangeSizesAreToldAndClampedToTheMaximum() {
        val (profile, sheet) = openEditSheet("profile-range@example.com")
        val view = sheet.requireView()
        view.findViewById<EditText>(R.id.user_profile_height_value).setText("20")
        view.findViewById<EditText>(R.id.user_profile_weight_value).setText("400")
        // Height 20 and weight 400 are both out of range.
        view.findViewById<View>(R.id.user_profile_submit).performClick()
        // showedToast searches every toast shown, so the height toast counts even though the
        // weight toast came after it.
        assertTrue(ShadowToast.showedToast(profile.getString(R.string.invalid_value_for_height)))
        assertEquals(profile.getString(R.string.invalid_value_for_weight), ShadowToast.getTextOfLatestToast())
        // Even a height below the range is set to the maximum, 200.0, in the field.
        assertEquals("200.0", view.findViewById<EditText>(R.id.user_profile_height_value).text.toString())
        AppTestSupport.idleUntil { text(profile, R.id.user_info_height) == "200.0 (cms)" }
        // Weight 400 is shown as the maximum, 170.0.
        assertEquals("170.0 (kgs)", text(profile, R.id.user_info_weight))
        assertEquals(200.0, serverProfile().get("height").asDouble, 0.01)
    }
}
