/*
 * Checks the water summary for a user with today's logs, then deletes every water entry from the
 * edit screen. The progress text is compared with the server's current and goal through
 * progressOf, both before and after the delete. The edit screen reuses layout ids named after
 * meals, and the test reads its title to tell it apart. Resuming the same summary controller makes
 * it load again, and the test waits until the text shows the server's new total.
 */
package com.caltabex.hint.summaries

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.watersummary.ui.EditWaterSummaryActivity
import com.caltabex.hint.watersummary.ui.EditWaterSummaryViewModel
import com.caltabex.hint.watersummary.ui.WaterSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The water summary of today's logs, and deleting them from its edit screen. */
@RunWith(RobolectricTestRunner::class)
class WaterSummaryTest {

    /**
     * Joins current and goal in float toString form, so a current of 1.5 with a goal of 3 gives
     * "1.5 / 3.0".
     */
    private fun progressOf(server: com.google.gson.JsonObject) =
        server["current"].asFloat.toString() + " / " + server["goal"].asFloat.toString()

    @Test
    fun waterSummaryShowsLogsAndEditDeletesThem() {
        val login = SummariesSupport.userWithLogs("water.summary@example.com")
        val path = "/api/logging/water_logging/${SummariesSupport.today}/summary"
        val intent = SummariesSupport.tapOnDashboard(R.id.user_today_info_water_container_click_handler, WaterSummaryActivity::class.java)
        val controller = Robolectric.buildActivity(WaterSummaryActivity::class.java, intent).setup()
        val summary = controller.get()
        val progress = summary.findViewById<TextView>(R.id.user_water_progress_view_txt)
        AppTestSupport.idleUntil { summary.findViewById<ScrollView>(R.id.activity_water_summary_container).visibility == View.VISIBLE }
        val before = SummariesSupport.summary(path, login)
        // The current amount that the server derives from the two water entries userWithLogs
        // posts.
        assertEquals(1.5f, before["current"].asFloat)
        assertEquals(progressOf(before), progress.text.toString())
        assertTrue(summary.findViewById<LinearLayout>(R.id.activity_water_summary_content_container).childCount > 0)

        // The edit button's id is used as it stands in the layout.
        summary.findViewById<View>(R.id.activity_workout_summary_edit).performClick()
        val edit = Robolectric.buildActivity(EditWaterSummaryActivity::class.java,
            SummariesSupport.startedOf(summary, EditWaterSummaryActivity::class.java)).setup().get()
        assertEquals("Edit Water", edit.findViewById<TextView>(R.id.activity_edit_meal_summary_title).text.toString())
        // Select all ticks every row, so the delete removes every water entry.
        edit.findViewById<View>(R.id.activity_edit_meal_select_all).performClick()
        edit.findViewById<View>(R.id.activity_edit_meal_summary_delete).performClick()
        AppTestSupport.idleUntil { edit.isFinishing }
        val result = ViewModelProvider(edit)[EditWaterSummaryViewModel::class.java]
        assertNotNull(result.waterEditSummaryLiveData.value)
        assertNull(result.waterEditSummaryErrorLiveData.value)
        val after = SummariesSupport.summary(path, login)
        // Once the entries are deleted, the server's current total is below the 1.5 it started at.
        assertTrue(after["current"].asFloat < 1.5f)

        // Back on the summary, it loads again and shows the server's new total.
        controller.pause().resume()
        // Waits until the resumed screen shows the server's new total rather than checking it
        // once, since the reload answer arrives on the main looper.
        AppTestSupport.idleUntil { progress.text.toString() == progressOf(after) }
    }
}
