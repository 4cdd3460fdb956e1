/*
 * Checks the workouts summary for a user with today's two workouts, then deletes one from the edit
 * screen. The progress text is compared with the server's current and goal, rounded through
 * progressOf, before and after the delete. The summary's rows are counted, the first row on the
 * edit screen is ticked, and the server's summary is fetched directly. Resuming the same summary
 * controller makes it load again.
 */
package com.caltabex.hint.summaries

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.workoutssummary.ui.EditWorkoutSummaryActivity
import com.caltabex.hint.workoutssummary.ui.EditWorkoutSummaryViewModel
import com.caltabex.hint.workoutssummary.ui.WorkoutsSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The workouts summary of today's logs, and deleting one from its edit screen. */
@RunWith(RobolectricTestRunner::class)
class WorkoutsSummaryTest {

    /**
     * Rounds both values to whole numbers in the default locale, so a current of 50.4 with a goal
     * of 30 gives "50 / 30".
     */
    private fun progressOf(server: com.google.gson.JsonObject) =
        String.format("%.0f", server["current"].asFloat) + String.format(" / %.0f", server["goal"].asFloat)

    @Test
    fun workoutsSummaryShowsLogsAndEditDeletesOne() {
        val login = SummariesSupport.userWithLogs("workouts@example.com")
        val path = "/api/logging/workouts/${SummariesSupport.today}/summary"
        val intent = SummariesSupport.tapOnDashboard(R.id.user_today_info_activity_container_click_handler, WorkoutsSummaryActivity::class.java)
        val controller = Robolectric.buildActivity(WorkoutsSummaryActivity::class.java, intent).setup()
        val summary = controller.get()
        val rows = summary.findViewById<LinearLayout>(R.id.activity_workouts_summary_content_container)
        val progress = summary.findViewById<TextView>(R.id.user_workouts_progress_view_txt)
        AppTestSupport.idleUntil { summary.findViewById<ScrollView>(R.id.activity_workouts_summary_container).visibility == View.VISIBLE }
        // The screen's progress must match the server's summary as soon as the container is
        // visible.
        assertEquals(progressOf(SummariesSupport.summary(path, login)), progress.text.toString())
        // A spacer and a row for each of the two workouts.
        assertEquals(4, rows.childCount)

        summary.findViewById<View>(R.id.activity_workout_summary_edit).performClick()
        val edit = Robolectric.buildActivity(EditWorkoutSummaryActivity::class.java,
            SummariesSupport.startedOf(summary, EditWorkoutSummaryActivity::class.java)).setup().get()
        // Ticks only the first workout row, so exactly one workout is deleted.
        edit.findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container).getChildAt(0).performClick()
        edit.findViewById<View>(R.id.activity_edit_meal_summary_delete).performClick()
        AppTestSupport.idleUntil { edit.isFinishing }
        val result = ViewModelProvider(edit)[EditWorkoutSummaryViewModel::class.java]
        assertNotNull(result.workoutEditSummaryLiveData.value)
        assertNull(result.workoutEditSummaryErrorLiveData.value)
        val after = SummariesSupport.summary(path, login)
        // One of the two workouts remains on the server.
        assertEquals(1, after.getAsJsonArray("workouts").size())

        // Pausing and resuming the same controller makes the summary screen load again.
        controller.pause().resume()
        // Each workout takes two children, so 4 becomes 2 once one is deleted.
        AppTestSupport.idleUntil { rows.childCount == 2 }
        assertEquals(progressOf(after), progress.text.toString())
    }
}
