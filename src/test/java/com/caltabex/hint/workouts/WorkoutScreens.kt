package com.caltabex.hint.workouts

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.PickerBottomSheetFragment
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The workout screens as a user reaches them: Home's "+" popup, the log tabs, a row, a picker. */
internal object WorkoutScreens {

    /**
     * Runs the main looper, moving its clock on so that delayed posts and view frames run too,
     * until [done] holds, for at most [timeoutMs] of real time.
     */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Home, once its setup has run (after the products load). */
    fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.findViewById<View>(R.id.home_activity_log_food_fab).hasOnClickListeners() }
        return home
    }

    /** Taps Home's "+" and the popup's workout entry; returns the intent it starts. */
    fun workoutEntryIntent(): Intent {
        val home = home()
        home.findViewById<View>(R.id.home_activity_log_food_fab).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            ?: HomeActivity::class.java.getDeclaredField("foodLogPopUpWindow").apply { isAccessible = true }
                .get(home) as PopupWindow
        popup.contentView.findViewById<View>(R.id.food_log_option_workout).performClick()
        return shadowOf(home).nextStartedActivity
    }

    fun open(intent: Intent): LogLandingActivity =
        Robolectric.buildActivity(LogLandingActivity::class.java, intent).setup().get()

    /** Turns the pager to [position] and waits until that page's list has rows (or says none). */
    fun page(landing: LogLandingActivity, position: Int): Fragment {
        landing.findViewById<ViewPager2>(R.id.workouts_log_view_pager).setCurrentItem(position, false)
        var page: Fragment? = null
        waitFor {
            page = landing.supportFragmentManager.findFragmentByTag("f$position")
            val view = page?.view ?: return@waitFor false
            view.findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).childCount > 0 ||
                view.findViewById<View>(R.id.log_suggestions_no_results_found).visibility == View.VISIBLE
        }
        return page!!
    }

    fun titles(page: Fragment): List<String> {
        val list = page.requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view)
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(R.id.workout_title)?.text?.toString()
        }
    }

    /**
     * Taps the row named [name]; returns the started details screen, loaded. The tap starts the
     * row's scene transition, whose exit half then holds [landing]'s layout (the details screen,
     * built from the intent alone, never answers it): turn [landing]'s pager before, or open another.
     */
    fun details(landing: LogLandingActivity, page: Fragment, name: String): WorkoutDetailsActivity {
        val list = page.requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view)
        // The row's transition ignores taps within its duration (450 ms) of the clock's last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.workout_title)?.text == name }.performClick()
        // The host's list of starts for a result also holds the plain starts before it.
        var started = shadowOf(landing).nextStartedActivityForResult
        while (started.intent.component?.className != WorkoutDetailsActivity::class.java.name)
            started = shadowOf(landing).nextStartedActivityForResult
        val details = Robolectric.buildActivity(WorkoutDetailsActivity::class.java, started.intent).setup().get()
        waitFor { details.findViewById<View>(R.id.workout_details_parent_container).visibility == View.VISIBLE }
        return details
    }

    /** Taps the log button on [details] and hands its result back to [landing], as the system does. */
    fun addToCart(landing: LogLandingActivity, details: WorkoutDetailsActivity) {
        details.findViewById<View>(R.id.workout_details_log_button).performClick()
        val result = shadowOf(details)
        check(result.resultCode == Activity.RESULT_OK)
        shadowOf(landing).receiveResult(details.intent, result.resultCode, result.resultIntent)
    }

    /** Taps [pick], chooses [value] in the picker sheet it opens and taps done. */
    fun pick(activity: FragmentActivity, pick: Int, value: Int) {
        activity.findViewById<View>(pick).performClick()
        var sheet: PickerBottomSheetFragment? = null
        waitFor {
            sheet = activity.supportFragmentManager.fragments.filterIsInstance<PickerBottomSheetFragment>()
                .firstOrNull { it.view != null }
            sheet != null
        }
        // A person takes longer than the sheet's own 100 ms set-up post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        sheet!!.requireView().findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value).value = value
        sheet!!.requireView().findViewById<View>(R.id.fragment_bottom_sheet_picker_done).performClick()
        waitFor { activity.supportFragmentManager.fragments.none { it is PickerBottomSheetFragment } }
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}
