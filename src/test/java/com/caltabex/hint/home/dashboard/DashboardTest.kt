/*
 * Checks the home tab against the server's own numbers. The test logs water and a breakfast recipe
 * through the API, opens the home, then reads the same day back from the home, food summary and
 * goals endpoints and compares the formatted values with the dashboard's text views. Quick-action
 * rows are clicked one at a time, and each must start exactly one activity of the expected class.
 * The second test walks the "+" popup's entries, each starting LogLandingActivity with its meal
 * type, then the bottom tabs, checking the fragment in the container and whether the "+" button
 * shows.
 */
package com.caltabex.hint.home.dashboard

import android.view.View
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.dietsummary.ui.DietSummaryActivity
import com.caltabex.hint.home.dashboard.ui.DashboardFragment
import com.caltabex.hint.home.dashboard.ui.plans.InstantPlansActivity
import com.caltabex.hint.home.dashboard.ui.plans.status.UserPlanStatusFragment
import com.caltabex.hint.home.dashboard.ui.plans.tiers.SubscriptionTiersFragment
import com.caltabex.hint.home.dashboard.ui.recipes.RecipesLandingFragment
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeActivity
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.home.ui.SettingsFragment
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.settings.ui.FoodLogOptionsActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.goals.UserGoalsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The home tab for a signed-in user, its quick actions, the "+" popup and the bottom tabs. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun homeTabShowsTheDayAsTheServerTotalsIt_andQuickActionsOpenTheirScreens() {
        val login = AppTestSupport.signInWithProfile(app, "dashboard@example.com")
        // Dates go to the server as a yyyyMMdd number in US digits, built from the device clock,
        // and the same value keys the home request below.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()).toLong()
        // Both logs are posted before the home opens, so its first load includes them.
        AppTestSupport.call("POST", "/api/logging/water_logging", mapOf("loggedDate" to today,
            "water" to listOf(mapOf("measuredBy" to "Glass", "servingSize" to 2, "servingUnit" to "Glass"))), login.accessToken)
        AppTestSupport.call("POST", "/api/logging/food_logging", mapOf("loggedDate" to today, "mealType" to "Breakfast",
            "recipes" to listOf(mapOf("recipeID" to "1"))), login.accessToken)
        val (home, list) = ViewsOnScreen.openHome()

        // The home endpoint is read directly with a fixed query, and its overview supplies the
        // expected calorie and meal values.
        val progress = AppTestSupport.call("GET", "/api/home/v1/$today?gender=female&calories=0&diet=&planTag=&tags=",
            token = login.accessToken)!!.getAsJsonObject("overview")
        val calories = progress.getAsJsonObject("progress").getAsJsonObject("calories")
        val breakfast = progress.getAsJsonObject("meals").get("breakfast").asFloat
        // A positive breakfast total shows the recipe log took effect, so the comparisons below
        // are not between two zeros.
        assertTrue(breakfast > 0f)
        assertNotNull(ViewsOnScreen.find(list, "Hello Asha!"))
        // Reads a text view inside the dashboard list by id; find() above has already laid out the
        // list, so its rows are bound.
        val shown = { id: Int -> list.findViewById<TextView>(id).text.toString() }
        // %.0f rounds to whole kcal, for example 312.6 becomes "313 kcal".
        assertEquals("%.0f kcal".format(breakfast), shown(R.id.user_today_info_breakfast_progress_value))
        // Current and goal sit on two lines, for example 313 and 1800 give "313/1800\nkcal".
        assertEquals("%.0f/%.0f\nkcal".format(calories.get("current").asFloat, calories.get("goal").asFloat),
            shown(R.id.user_today_info_total_calories_progress_txt))
        // Carbs, protein and fat in kcal: the day's grams x 4, 4 and 9 against the kcal goals.
        val grams = AppTestSupport.call("GET", "/api/logging/food_logging/$today/summary/Breakfast",
            token = login.accessToken)!!.getAsJsonObject("nutritionInfo")
        val goals = AppTestSupport.call("GET", "/api/goals", token = login.accessToken)!!.getAsJsonObject("default").getAsJsonObject("goals")
        // Each Triple holds the summary field, the goals key and kcal per gram, and the grams come
        // from breakfast's summary, the only meal logged. For example, 12.5 g of fat against a 600
        // goal reads "113/600 kcal", since 112.5 is rounded up.
        mapOf(R.id.user_today_info_carbs_progress_value to Triple("carbohydrates", "carbs", 4f),
            R.id.user_today_info_protein_progress_value to Triple("protein", "protein", 4f),
            R.id.user_today_info_fat_progress_value to Triple("fat", "fat", 9f)).forEach { (id, macro) ->
            assertEquals("%.0f/%.0f kcal".format(grams.get(macro.first).asFloat * macro.third, goals.getAsJsonObject(macro.second).get("value").asFloat),
                shown(id))
        }
        // No activity was logged, so the activities value starts at 0.
        assertEquals("0.50/3", shown(R.id.user_today_info_water_progress_value))
        assertEquals("0/300", shown(R.id.user_today_info_activities_progress_value))
        // Featured recipes and the plans' promo banners, as the home content gives them.
        listOf(R.id.featuredRecipeTitle, R.id.BannerPromoTitle).forEach { assertTrue(list.findViewById<TextView>(it).text.isNotEmpty()) }

        // Maps each row title to the one activity that row must start.
        val opened = mapOf("Diet Summary" to DietSummaryActivity::class.java, "Edit Goals" to UserGoalsActivity::class.java,
            "Instant Plans" to InstantPlansActivity::class.java, "Pro Workouts" to LogLandingActivity::class.java,
            "Create Recipe" to CreateRecipeActivity::class.java)
        // Empties the queue, so each click's started screens are its own.
        ViewsOnScreen.startedScreens()
        opened.forEach { (title, screen) ->
            ViewsOnScreen.rowOf(ViewsOnScreen.find(list, title)!!).performClick()
            // The list of started class names must be exactly this one entry, so a row that starts
            // a second screen also fails; the title labels the failure.
            assertEquals(title, listOf(screen.name), ViewsOnScreen.startedScreens().map { it.component?.className })
        }
        // "My Recipes" opens the recipes tab at its third page.
        ViewsOnScreen.rowOf(ViewsOnScreen.find(list, "My Recipes")!!).performClick()
        // "My Recipes" switches tabs inside HomeActivity instead of starting a screen, so the test
        // waits for the fragment under SEARCH_TAG.
        AppTestSupport.idleUntil { home.supportFragmentManager.findFragmentByTag(HomeActivity.SEARCH_TAG) is RecipesLandingFragment }
        assertEquals(R.id.action_search, home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId)
    }

    @Test
    fun plusPopupEntriesOpenTheirLogs_andBottomTabsSwitch() {
        AppTestSupport.signInWithProfile(app, "tabs@example.com")
        val (home, _) = ViewsOnScreen.openHome()
        val fab = home.findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab)
        val entries = mapOf(R.id.food_log_option_breakfast to MealType.MEAL_TYPE_BREAKFAST,
            R.id.food_log_option_lunch to MealType.MEAL_TYPE_LUNCH, R.id.food_log_option_snacks to MealType.MEAL_TYPE_SNACK,
            R.id.food_log_option_dinner to MealType.MEAL_TYPE_DINNER, R.id.food_log_option_water to MealType.MEAL_TYPE_WATER,
            R.id.food_log_option_fasting to MealType.MEAL_TYPE_FASTING, R.id.food_log_option_workout to MealType.MEAL_TYPE_WORKOUT)
        // Clears the screens started while the home opened, so single() below sees only the popup
        // entry's start.
        ViewsOnScreen.startedScreens()
        entries.forEach { (option, mealType) ->
            fab.performClick()
            val popup = shadowOf(app).latestPopupWindow
            assertTrue(popup.isShowing)
            popup.contentView.findViewById<View>(option).performClick()
            // single() fails if the entry started no screen or more than one.
            val started = ViewsOnScreen.startedScreens().single()
            assertEquals(LogLandingActivity::class.java.name, started.component?.className)
            // The meal type travels as a Serializable extra under CHOSEN_MEAL_TYPE.
            assertEquals(mealType, started.getSerializableExtra(LogLandingActivity.CHOSEN_MEAL_TYPE))
            assertTrue(!popup.isShowing)
        }
        fab.performClick()
        // Settings is left out of the map above because it opens FoodLogOptionsActivity, not the
        // log screen.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.food_log_option_settings).performClick()
        assertEquals(FoodLogOptionsActivity::class.java.name, ViewsOnScreen.startedScreens().single().component?.className)

        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        // The plans tab shows the plan status, which hands an unpaid user without a plan to the tiers.
        val tabs = listOf(R.id.action_plans to listOf(UserPlanStatusFragment::class.java, SubscriptionTiersFragment::class.java),
            R.id.action_search to listOf(RecipesLandingFragment::class.java), R.id.action_more to listOf(SettingsFragment::class.java),
            R.id.action_home to listOf(DashboardFragment::class.java))
        tabs.forEach { (tab, fragments) ->
            navigation.findViewById<View>(tab).performClick()
            // A tab passes once the container holds any of its listed classes.
            AppTestSupport.idleUntil { fragments.any { it.isInstance(home.supportFragmentManager.findFragmentById(R.id.home_activity_fragment_container)) } }
            // The "+" button belongs to the home tab only.
            assertEquals(tab == R.id.action_home, fab.visibility == View.VISIBLE)
        }
        // A tab name the activity does not know falls back to home.
        navigation.findViewById<View>(R.id.action_more).performClick()
        // Starting from More means the Home selection seen next can only come from the fallback.
        home.navigateToTab("No_Such_Tab")
        assertEquals(R.id.action_home, navigation.selectedItemId)
    }
}
