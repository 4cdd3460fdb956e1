/*
 * Walks the breakfast summary for a user with today's logs, then deletes one log from the edit
 * screen, and checks the server and both screens afterwards. The summary is reached from the
 * dashboard, and the edit screen from the intent the summary started. After the delete, the edit
 * screen's view model shows the result, and the server's summary is fetched directly. Pausing and
 * resuming the same summary controller makes the screen load again, and the test waits until its
 * rows and totals change.
 */
package com.caltabex.hint.summaries

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.mealsummary.ui.EditMealSummaryActivity
import com.caltabex.hint.mealsummary.ui.EditMealSummaryViewModel
import com.caltabex.hint.mealsummary.ui.MealSummaryActivity
import com.caltabex.hint.testing.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The breakfast summary of today's logs, and deleting one of them from its edit screen. */
@RunWith(RobolectricTestRunner::class)
class MealSummaryTest {

    @Test
    fun breakfastSummaryShowsLogsAndEditDeletesOne() {
        val login = SummariesSupport.userWithLogs("meal@example.com")
        // The server path for today's breakfast summary; it is queried after the delete to count
        // the recipes left.
        val path = "/api/logging/food_logging/${SummariesSupport.today}/summary/Breakfast"
        val intent = SummariesSupport.tapOnDashboard(R.id.user_today_info_breakfast_container, MealSummaryActivity::class.java)
        val controller = Robolectric.buildActivity(MealSummaryActivity::class.java, intent).setup()
        val summary = controller.get()
        val rows = summary.findViewById<LinearLayout>(R.id.activity_meal_summary_content_container)
        // The rows are counted only after the container turns visible, which is when the summary
        // has loaded.
        AppTestSupport.idleUntil { summary.findViewById<ScrollView>(R.id.activity_meal_summary_container).visibility == View.VISIBLE }
        // A spacer and a row for each of the two logs.
        assertEquals(4, rows.childCount)
        // Kept so the total after the delete can be shown to differ.
        val totals = summary.findViewById<TextView>(R.id.meal_details_total_calories).text.toString()

        summary.findViewById<View>(R.id.activity_meal_summary_edit).performClick()
        val edit = Robolectric.buildActivity(EditMealSummaryActivity::class.java,
            SummariesSupport.startedOf(summary, EditMealSummaryActivity::class.java)).setup().get()
        val editRows = edit.findViewById<LinearLayout>(R.id.activity_edit_meal_summary_content_container)
        val delete = edit.findViewById<View>(R.id.activity_edit_meal_summary_delete)
        // The edit screen has one child for each log and no spacer, so two logs give 2.
        assertEquals(2, editRows.childCount)
        // Ticking a row and unticking it again leaves nothing to delete.
        editRows.getChildAt(0).performClick()
        editRows.getChildAt(0).performClick()
        assertEquals(View.GONE, delete.visibility)
        // Ticks the first row once more, so exactly one log is marked when delete is clicked.
        editRows.getChildAt(0).performClick()
        delete.performClick()
        // The edit screen finishes once the delete has been answered; the result is read only
        // after that.
        AppTestSupport.idleUntil { edit.isFinishing }
        // The server's empty answer counts as success, not as an error.
        val result = ViewModelProvider(edit)[EditMealSummaryViewModel::class.java]
        assertNotNull(result.mealEditSummaryLiveData.value)
        assertNull(result.mealEditSummaryErrorLiveData.value)
        // Of the two breakfast recipes, one remains on the server.
        assertEquals(1, SummariesSupport.summary(path, login).getAsJsonArray("recipes").size())

        // Back on the summary, it loads again and shows the one log left.
        controller.pause().resume().postResume()
        // Each log takes two children on the summary screen, so 4 for two logs becomes 2 for one.
        AppTestSupport.idleUntil { rows.childCount == 2 }
        AppTestSupport.idleUntil { summary.findViewById<ScrollView>(R.id.activity_meal_summary_container).visibility == View.VISIBLE }
        assertNotEquals(totals, summary.findViewById<TextView>(R.id.meal_details_total_calories).text.toString())
        assertFalse(summary.isFinishing)
    }
}
