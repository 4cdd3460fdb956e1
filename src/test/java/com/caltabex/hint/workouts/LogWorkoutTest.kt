/*
 * Robolectric tests that drive the workout log as a signed-in user would, through the
 * WorkoutScreens helpers. Each test signs in its own address, builds the log landing screen from
 * the intent that Home's "+" popup or a quick action starts, and turns its pager to a tab. By
 * usage, tab 0 is recent, 1 free, 2 pro and 3 favourites. Tapping a row builds a details screen,
 * and addToCart hands that screen's result back to the landing screen by hand. Outcomes are
 * checked both on screen and on the server's copy, read with AppTestSupport.call and the sign-in
 * token.
 */
package com.caltabex.hint.workouts

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutsAdapter
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutLoggedResponseFragment
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.workouts.WorkoutScreens.addToCart
import com.caltabex.hint.workouts.WorkoutScreens.details
import com.caltabex.hint.workouts.WorkoutScreens.open
import com.caltabex.hint.workouts.WorkoutScreens.page
import com.caltabex.hint.workouts.WorkoutScreens.pick
import com.caltabex.hint.workouts.WorkoutScreens.titles
import com.caltabex.hint.workouts.WorkoutScreens.waitFor
import com.caltabex.hint.workouts.WorkoutScreens.workoutEntryIntent
import com.robinhood.ticker.TickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The workout log from Home's "+" popup: lists, details, pickers, favourite, logging. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LogWorkoutTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the TickerView's current text, the value a picker shows, so zero padding such as
     * "00" counts in comparisons.
     */
    private fun ticker(details: WorkoutDetailsActivity, id: Int) = details.findViewById<TickerView>(id).text

    @Test
    fun logsAFreeWorkoutWhichThenShowsUnderRecentAndInTheDaySummary() {
        // The access token is kept so the server's stored summary can be read directly later.
        val token = AppTestSupport.signInWithProfile(app, "log-workout@example.com").accessToken
        // The same entry intent is reused after the first landing screen finishes, to open a fresh
        // one.
        val entry = workoutEntryIntent()
        val landing = open(entry)
        val free = page(landing, 1)
        assertTrue(titles(free).containsAll(listOf("Running", "Cycling")))
        // Dumbbell curls is a pro workout, as the pro tab test shows, so it must not appear among
        // the free rows.
        assertFalse(titles(free).contains("Dumbbell curls"))

        val details = details(landing, free, "Running")
        assertEquals("Running", details.findViewById<TextView>(R.id.workout_details_title).text)
        // The defaults before any picking are 30 minutes and 4 on the distance picker.
        assertEquals("30", ticker(details, R.id.duration_minute_picker_current_pick))
        assertEquals("4", ticker(details, R.id.distance_hour_picker_current_pick))
        pick(details, R.id.duration_minute_picker_current_pick, 45)
        pick(details, R.id.distance_hour_picker_current_pick, 5)
        assertEquals("45", ticker(details, R.id.duration_minute_picker_current_pick))
        // The details screen's RESULT_OK is handed back to the landing screen, which then shows
        // the cart bar with a count of 1.
        addToCart(landing, details)
        waitFor { landing.findViewById<View>(R.id.workouts_cart).visibility == View.VISIBLE }
        assertEquals("1", landing.findViewById<TickerView>(R.id.workouts_cart_items_count).text)

        landing.findViewById<View>(R.id.workouts_cart_save_button).performClick()
        var sheet: WorkoutLoggedResponseFragment? = null
        // The sheet is looked up by tag and polled until its view exists, because
        // findFragmentByTag gives null until it is added.
        waitFor {
            sheet = landing.supportFragmentManager.findFragmentByTag("WorkoutLoggedResponseFragment")
                as? WorkoutLoggedResponseFragment
            sheet?.view != null
        }
        val logged = sheet!!.requireView().findViewById<LinearLayout>(R.id.fragment_workout_logged_items)
        assertEquals(1, logged.childCount)
        assertEquals("Running", logged.getChildAt(0).findViewById<TextView>(R.id.workout_title).text)
        // 9.8 MET (moderate running) x 60 kg x 0.75 h
        assertEquals("441.0", sheet!!.requireView().findViewById<TextView>(R.id.total_calor_value).text)

        // The summary is keyed by today's date in the server's format, the day the save was made.
        val day = Utils.getLongDateInServerFormat(System.currentTimeMillis())
        val summary = AppTestSupport.call("GET", "/api/logging/workouts/$day/summary", token = token)!!
        val workout = summary.getAsJsonArray("workouts")[0].asJsonObject
        // "w-running" is Running's catalog id. Duration and distance come back as the 45 and 5
        // picked, not the defaults.
        assertEquals("w-running", workout["id"].asString)
        assertEquals(45.0, workout["duration"].asDouble, 0.0)
        assertEquals(5.0, workout["distance"].asDouble, 0.0)

        sheet!!.requireView().findViewById<View>(R.id.fragment_workout_logged_done).performClick()
        waitFor { landing.isFinishing }

        // The recent tab now lists only Running, and its details open with the last logged 45 and
        // 5 instead of 30 and 4.
        val again = open(entry)
        val recent = page(again, 0)
        assertEquals(listOf("Running"), titles(recent))
        val fromRecent = details(again, recent, "Running")
        assertEquals("45", ticker(fromRecent, R.id.duration_minute_picker_current_pick))
        assertEquals("5", ticker(fromRecent, R.id.distance_hour_picker_current_pick))
    }

    @Test
    fun favouriteToggleIsStoredAndTheFavouritesTabFollows() {
        val token = AppTestSupport.signInWithProfile(app, "favourite-workout@example.com").accessToken
        val entry = workoutEntryIntent()
        val landing = open(entry)
        // Nothing is favourited yet for this new user.
        assertEquals(emptyList<String>(), titles(page(landing, 3)))

        val yoga = details(landing, page(landing, 1), "Yoga")
        val star = yoga.findViewById<CompoundButton>(R.id.workout_details_favorite)
        assertFalse(star.isChecked)
        star.performClick()
        // The check polls the server inside waitFor, so the looper keeps running until the
        // toggle's request has taken effect.
        waitFor { AppTestSupport.call("GET", "/api/workouts/w-yoga", token = token)!!["favorite"].asBoolean }

        val again = open(entry)
        val favourites = page(again, 3)
        assertEquals(listOf("Yoga"), titles(favourites))
        val fromFavourites = details(again, favourites, "Yoga")
        val starAgain = fromFavourites.findViewById<CompoundButton>(R.id.workout_details_favorite)
        assertTrue(starAgain.isChecked)
        starAgain.performClick()
        // The same polling confirms that unticking clears the flag on the server.
        waitFor { !AppTestSupport.call("GET", "/api/workouts/w-yoga", token = token)!!["favorite"].asBoolean }
    }

    @Test
    fun proWorkoutsQuickActionOpensTheProTab() {
        AppTestSupport.signInWithProfile(app, "pro-tab@example.com")
        val home = WorkoutScreens.home()
        var action: View? = null
        // The label is searched for by its exact text in Home's whole view tree, since it appears
        // only after Home loads.
        waitFor {
            action = findText(home.window.decorView, "Pro Workouts")
            action != null
        }
        // The matched TextView may have no click listener, so the loop climbs to the nearest
        // ancestor that has one.
        while (!action!!.hasOnClickListeners()) action = action!!.parent as View
        action!!.performClick()

        val landing = open(shadowOf(home).nextStartedActivity)
        val pager = landing.findViewById<ViewPager2>(R.id.workouts_log_view_pager)
        // The quick action's intent moves the pager to tab 2, and the pager gets there
        // asynchronously.
        waitFor { pager.currentItem == 2 }
        val pro = page(landing, 2)
        assertTrue(titles(pro).containsAll(listOf("Dumbbell curls", "Push-ups")))
        assertFalse(titles(pro).contains("Running"))
        // The pager passed the free tab on its way: both catalogs were fetched at once and both stay.
        assertTrue(titles(page(landing, 1)).contains("Running"))
    }

    @Test
    fun catalogSearchFiltersByNameAndSaysWhenNothingMatches() {
        AppTestSupport.signInWithProfile(app, "search-workout@example.com")
        val landing = open(workoutEntryIntent())
        val free: Fragment = page(landing, 1)
        val search = free.requireView().findViewById<SearchView>(R.id.log_suggestions_search_view)
        val noResults = free.requireView().findViewById<View>(R.id.log_suggestions_no_results_found)

        // Matching ignores case: "cYc" leaves only Cycling.
        search.setQuery("cYc", false)
        waitFor { titles(free) == listOf("Cycling") }
        assertEquals(View.GONE, noResults.visibility)
        // The empty-state view is checked straight after setQuery, without waiting.
        search.setQuery("swimming", false)
        assertEquals(View.VISIBLE, noResults.visibility)
        // Clearing the query brings back the full catalog.
        search.setQuery("", false)
        waitFor { titles(free).contains("Running") }
        assertEquals(View.GONE, noResults.visibility)
    }

    @Test
    fun durationButtonsStayWithinTheirRange() {
        AppTestSupport.signInWithProfile(app, "duration-workout@example.com")
        val landing = open(workoutEntryIntent())
        val yoga = details(landing, page(landing, 1), "Yoga")
        // The minute picker tops out at 59, so incrementing leaves it at 59.
        pick(yoga, R.id.duration_minute_picker_current_pick, 59)
        yoga.findViewById<View>(R.id.duration_quantity_picker_increment).performClick()
        assertEquals("59", ticker(yoga, R.id.duration_minute_picker_current_pick))
        // At 0, decrementing stays at "00".
        pick(yoga, R.id.duration_minute_picker_current_pick, 0)
        yoga.findViewById<View>(R.id.duration_quantity_picker_decrement).performClick()
        assertEquals("00", ticker(yoga, R.id.duration_minute_picker_current_pick))
        // The increment button acts on the unit picked last, here hours: 1 becomes 2.
        pick(yoga, R.id.duration_hour_picker_current_pick, 1)
        yoga.findViewById<View>(R.id.duration_quantity_picker_increment).performClick()
        assertEquals("02", ticker(yoga, R.id.duration_hour_picker_current_pick))

        addToCart(landing, yoga)
        waitFor { landing.findViewById<View>(R.id.workouts_cart).visibility == View.VISIBLE }
        // That leaves 2 h 0 min, stored as 120 minutes.
        assertEquals("120 mins", cartRowDetails(landing))
    }

    /**
     * Reads the first cart item's description from the adapter's data rather than from a laid-out
     * row.
     */
    private fun cartRowDetails(landing: android.app.Activity): String {
        val cart = landing.findViewById<RecyclerView>(R.id.workouts_cart_recycler_view)
        return ((cart.adapter as WorkoutsAdapter).getItems()[0] as WorkoutsListItem).description!!
    }

    /**
     * A depth-first search returns the first TextView whose text equals the given text exactly, or
     * null when none does.
     */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
