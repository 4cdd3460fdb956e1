package com.caltabex.hint.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.UserProfileActivity
import com.caltabex.hint.user.ui.UserProfileEditFragment
import com.caltabex.hint.user.ui.healthconditions.UserHealthConditionsBottomSheetFragment
import com.caltabex.hint.user.ui.interests.UserInterestsBottomSheetFragment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J23: view the profile, edit it in the sheet (picture, units, interests, health) and save. */
@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {

    private fun openEditSheet(email: String): Pair<UserProfileActivity, UserProfileEditFragment> {
        AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), email)
        AppTestSupport.resetTokenCache(RuntimeEnvironment.getApplication())
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserProfileActivity.launchActivity(caller)
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        AppTestSupport.idleUntil { text(profile, R.id.user_info_full_name) == "Asha" }
        profile.findViewById<View>(R.id.user_info_edit).performClick()
        AppTestSupport.idleUntil { profile.supportFragmentManager.fragments.any { it is UserProfileEditFragment && it.view != null } }
        val sheet = profile.supportFragmentManager.fragments.filterIsInstance<UserProfileEditFragment>().single()
        AppTestSupport.idleUntil { sheet.requireView().findViewById<View>(R.id.user_profile_submit).visibility == View.VISIBLE }
        return profile to sheet
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun serverProfile(): JsonObject = AppTestSupport.call("GET", "/api/users/profile",
        token = com.caltabex.hint.login.server.AccessTokenManager.getUserAccessToken(RuntimeEnvironment.getApplication()))!!

    /** Taps the sheet's chip at [index] and closes the sheet, which hands the choice back. */
    private fun pickChip(sheet: DialogFragment, listId: Int, index: Int) {
        AppTestSupport.idleUntil { sheet.view != null }
        val list = sheet.requireView().findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1080, 2000)
        list.getChildAt(index).performClick()
        sheet.dismiss()
        AppTestSupport.idleUntil { !sheet.isAdded }
    }

    @Test
    fun outOfRangeSizesAreToldAndClampedToTheMaximum() {
        val (profile, sheet) = openEditSheet("profile-range@example.com")
        val view = sheet.requireView()
        view.findViewById<EditText>(R.id.user_profile_height_value).setText("20")
        view.findViewById<EditText>(R.id.user_profile_weight_value).setText("400")
        view.findViewById<View>(R.id.user_profile_submit).performClick()
        assertEquals(profile.getString(R.string.invalid_value_for_weight), ShadowToast.getTextOfLatestToast())
        assertEquals("200.0", view.findViewById<EditText>(R.id.user_profile_height_value).text.toString())
        AppTestSupport.idleUntil { text(profile, R.id.user_info_height) == "200.0 (cms)" }
        assertEquals("170.0 (kgs)", text(profile, R.id.user_info_weight))
        assertEquals(200.0, serverProfile().get("height").asDouble, 0.01)
    }
}
