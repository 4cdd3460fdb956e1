/*
 * Opens the support screen through its launchActivity, from a plain activity, the same way the
 * settings row does. Clicking each contact row must start the matching mail or dial intent, and
 * the back button must finish the screen.
 */
package com.caltabex.hint.support

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.support.ui.SupportActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The support screen, opened as the settings row opens it. */
@RunWith(RobolectricTestRunner::class)
class SupportActivityTest {

    @Test
    fun rowsStartMailAndDialerAndBackFinishes() {
        // The settings row launches it from an activity.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // launchActivity only starts the intent from the caller; the screen itself is then built
        // from that started intent.
        SupportActivity.launchActivity(caller)
        val launch = shadowOf(caller).nextStartedActivity
        val activity = Robolectric.buildActivity(SupportActivity::class.java, launch).setup().get()

        activity.findViewById<TextView>(R.id.support_contact_email).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The mail intent is addressed only to the support address held in the string resource.
        assertArrayEquals(arrayOf(activity.getString(R.string.support_caltabex_com)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        activity.findViewById<TextView>(R.id.support_contact_phone).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent's data, without its scheme, must be exactly the support phone string.
        assertEquals(activity.getString(R.string.support_phone), dial.data!!.schemeSpecificPart)

        activity.findViewById<ImageView>(R.id.activity_user_support_back).performClick()
        // Clicking back finishes the screen.
        assertTrue(activity.isFinishing)
    }
}
