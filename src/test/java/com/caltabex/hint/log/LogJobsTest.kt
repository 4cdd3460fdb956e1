/*
 * Drives the food, water and fasting logging screens end to end under Robolectric, against the
 * test server that AppTestSupport provides. Each UI test signs a new user in with home() and opens
 * the home "+" popup with fromPopup(). It then builds the started activity itself and steps the
 * main looper with waitFor() until the views or view models reach the expected state. Results are
 * checked on screen and again by reading back what the server stored, through call() or a direct
 * OkHttp request. The last test uses FoodLoggingViewModel and FoodLogEntryDateValidator directly,
 * with no activity.
 */
package com.caltabex.hint.log

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.ConfirmationDialog
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.ui.FoodLogEntryDateValidator
import com.caltabex.hint.log.landing.ui.FoodLoggingViewModel
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.WaterContainerView
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.FoodLoggedResponseActivity
import com.caltabex.hint.log.landing.ui.details.ServingSizeInfoActivity
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.settings.ui.FoodLogOptionsActivity
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.testing.AppTestSupport.call
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Log a meal, food details, water, fasting and log types: from the "+" popup of HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class LogJobsTest {
    /**
     * The shadow of this application holds the latest popup window, so fromPopup() and the
     * settings test read popups from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to place log entries a few days
     * before or after now.
     */
    private val day = 24 * 3600 * 1000L

    /** Idles the main looper, letting frames and animations run, until [done] holds. */
    private fun waitFor(done: () -> Boolean) = AppTestSupport.idleUntil {
        // Each check first advances the main looper by 50 ms, so delayed posts and animations get
        // a chance to run before done() is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done()
    }

    /** Signs in, opens home, taps "+" and the option [optionId]; returns the activity it starts. */
    private fun fromPopup(home: AppCompatActivity, optionId: Int): Intent {
        // Tapping the floating button opens the option popup; the test fails at once if no popup
        // is showing.
        home.findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).performClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(optionId).performClick()
        // This is the first activity started from home that the shadow has not yet handed out, so
        // a start left over from an earlier tap would be returned instead.
        return shadowOf(home).nextStartedActivity
    }

    /**
     * Signs a new user in with a full profile, then builds HomeActivity and waits for its bottom
     * navigation to show. It returns the login result so that a test can use its access token.
     */
    private fun home(email: String): Pair<AppCompatActivity, LoginResult> {
        val login = AppTestSupport.signInWithProfile(app, email)
        // setup() takes the activity through create, start and resume before the wait begins.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.findViewById<View>(R.id.home_activity_bottom_navigation).visibility == View.VISIBLE }
        return home to login
    }

    /**
     * The popup must have started LogLandingActivity; the controller is returned rather than the
     * activity so that a test can drive its lifecycle, as the closing test does.
     */
    private fun landing(intent: Intent): ActivityController<LogLandingActivity> {
        assertEquals(LogLandingActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(LogLandingActivity::class.java, intent).setup()
    }

    /**
     * Finds a RecyclerView inside a given root, such as a tab fragment's view.
     */
    private fun list(root: View, id: Int) = root.findViewById<RecyclerView>(id)

    /**
     * Only children that are attached at the time are scanned, so a row scrolled out of view is
     * not found, and the result is null when no title matches.
     */
    private fun row(list: RecyclerView, title: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.recipe_suggestion_title)?.text == title }

    private fun tabList(activity: AppCompatActivity, tab: Int): RecyclerView {
        val pager = activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.activity_log_food_view_pager)
        // The tabs come with the first suggestions from the server.
        waitFor { pager.adapter != null }
        // Selecting the page makes ViewPager2 create that tab's fragment.
        pager.currentItem = tab
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which here is the tab
        // index, so "f0" is the first tab.
        waitFor { activity.supportFragmentManager.findFragmentByTag("f$tab")?.view != null }
        return list(activity.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView(), R.id.log_suggestions_recycler_view)
    }

    /**
     * Reads back from the server the food logged for one day and meal. Each recipe name is mapped
     * to its size and unit, so one serving gives "1.0 serving"; if a name repeats, the last entry
     * wins.
     */
    private fun logged(token: String, date: Long, meal: String) =
        call("GET", "/api/logging/food_logging/${Utils.getLongDateInServerFormat(date)}/summary/$meal", token = token)!!
            .getAsJsonArray("recipes").map { it.asJsonObject }
            .associate { it["name"].asString to it["servingSize"].asDouble.toString() + " " + it["servingUnit"].asString }

    /** The next activity of [cls] that [activity] starts. */
    private fun started(activity: Activity, cls: Class<*>): Intent {
        // Each pass takes the next started activity and drops any of another class, so only the
        // first start of cls ends the wait.
        var next: Intent? = null
        waitFor { next = shadowOf(activity).nextStartedActivity; next?.component?.className == cls.name }
        return next!!
    }

    @Test
    fun logMealFromTabsAndSearchForAPastDay() {
        // Each test signs in with its own address, so its server data stays apart from the other
        // tests.
        val (home, login) = home("meal@example.com")
        val token = login.accessToken!!
        // An earlier breakfast puts the porridge in the frequent tab.
        call("POST", "/api/logging/food_logging", mapOf("loggedDate" to Utils.getLongDateInServerFormat(
            System.currentTimeMillis() - 3 * day), "mealType" to "Breakfast", "recipes" to listOf(
            mapOf("recipeID" to "1", "servingUnit" to "serving", "servingSize" to "1.0"))), token)
        // The breakfast option must open the landing screen titled for that meal.
        val landing = landing(fromPopup(home, R.id.food_log_option_breakfast)).get()
        assertEquals("Breakfast", landing.findViewById<TextView>(R.id.activity_log_food_title).text)

        val frequent = tabList(landing, 0)
        waitFor { row(frequent, "Banana oat porridge") != null }
        // One tap on the row's plus button puts the porridge in the basket; the cart and its item
        // count only show once the basket holds something.
        row(frequent, "Banana oat porridge")!!.findViewById<View>(R.id.quantity_picker_increment).performClick()
        waitFor { landing.findViewById<TextView>(R.id.food_cart_items_count_lbl).visibility == View.VISIBLE &&
            landing.findViewById<View>(R.id.food_cart).visibility == View.VISIBLE }

        landing.findViewById<View>(R.id.activity_log_food_search_button).performClick()
        waitFor { landing.findViewById<EditText>(R.id.activity_food_search_search_button) != null }
        landing.findViewById<EditText>(R.id.activity_food_search_search_button).setText("omelette")
        val results = landing.findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview)
        waitFor { row(results, "Spinach omelette") != null }
        val basket = ViewModelProvider(landing)[FoodLoggingViewModel::class.java]
        // The omelette is tapped twice, and after each tap the basket must hold recipe "2" at n
        // servings. This keeps the second tap from landing before the first has been counted, so
        // the count goes 1 then 2.
        for (n in 1..2) {
            row(results, "Spinach omelette")!!.findViewById<View>(R.id.quantity_picker_increment).performClick()
            waitFor { basket.recipesUpdatedInBasketLiveData.value!!.any { it.recipeId == "2" && it.servingSize == n.toFloat() } }
        }

        // The day picker offers no day after today; yesterday is picked.
        landing.findViewById<View>(R.id.activity_log_food_date_picker).performClick()
        waitFor { landing.supportFragmentManager.fragments.any { it is MaterialDatePicker<*> } }
        val yesterday = System.currentTimeMillis() - day
        // The date is set through the picker's view model, not through the calendar dialog; the
        // cart title then reads the meal name with yesterday's date.
        ViewModelProvider(landing)[DatePickerViewModel::class.java].setChosenDate(yesterday)
        waitFor { landing.findViewById<TextView>(R.id.food_cart_meal_type_title).text.toString() ==
            "Breakfast for " + Utils.getFoodLogDateString(landing, yesterday) }

        landing.findViewById<View>(R.id.food_cart_save_button).performClick()
        val next = started(landing, FoodLoggedResponseActivity::class.java)
        // Saving starts the response screen and finishes the landing screen.
        assertTrue(landing.isFinishing)
        val response = Robolectric.buildActivity(FoodLoggedResponseActivity::class.java, next).setup().get()
        // 1 porridge (383.52 kcal) and 2 omelettes (2 x 210.7 kcal).
        val total = response.findViewById<TextView>(R.id.meal_details_total_calories).text.toString()
        // 383.52 + 2 × 210.7 = 804.92, which is 804 or 805 depending on how the screen rounds, so
        // either is accepted.
        assertTrue(total, Regex("80[45]").containsMatchIn(total))
        // The stored entries are looked up under yesterday, which shows the chosen date, not
        // today, went to the server.
        assertEquals(mapOf("Banana oat porridge" to "1.0 serving", "Spinach omelette" to "2.0 serving"),
            logged(token, yesterday, "Breakfast"))
    }

    @Test
    fun closingTheLogRightAfterTypingASearchDoesNotCrash() {
        // The login result is not needed, since nothing is read back from the server.
        val (home, _) = home("search-close@example.com")
        val controller = landing(fromPopup(home, R.id.food_log_option_breakfast))
        val landing = controller.get()
        landing.findViewById<View>(R.id.activity_log_food_search_button).performClick()
        waitFor { landing.findViewById<EditText>(R.id.activity_food_search_search_button) != null }
        landing.findViewById<EditText>(R.id.activity_food_search_search_button).setText("omelette")
        // The screen goes away before the search starts; the pending search then finds no view.
        controller.pause().stop().destroy()
        // One second of idling gives any delayed search work time to run after the destroy; the
        // test passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(landing.isDestroyed)
    }

    @Test
    fun foodDetailsScaleFavouriteAndAdd() {
        val (home, login) = home("details@example.com")
        val token = login.accessToken!!
        // A lunch of recipe 4 two days ago puts that recipe in the recent tab, index 1, of the
        // lunch log.
        call("POST", "/api/logging/food_logging", mapOf("loggedDate" to Utils.getLongDateInServerFormat(
            System.currentTimeMillis() - 2 * day), "mealType" to "Lunch", "recipes" to listOf(
            mapOf("recipeID" to "4", "servingUnit" to "serving", "servingSize" to "1.0"))), token)
        val landing = landing(fromPopup(home, R.id.food_log_option_lunch)).get()
        val recent = tabList(landing, 1)
        waitFor { row(recent, "Dal with brown rice") != null }
        row(recent, "Dal with brown rice")!!.performClick()
        // Rows open the details screen for a result, so the request is kept in order to deliver
        // the result back to the landing screen later.
        val started = shadowOf(landing).nextStartedActivityForResult
        assertEquals(FoodDetailsActivity::class.java.name, started.intent.component?.className)

        val details = Robolectric.buildActivity(FoodDetailsActivity::class.java, started.intent).setup().get()
        val calories = details.findViewById<TextView>(R.id.meal_details_calories)
        waitFor { details.findViewById<TextView>(R.id.meal_details_title).text == "Dal with brown rice" }
        // One serving of the dal shows 407.5 kcal.
        assertTrue(calories.text.toString(), calories.text.contains("407.5"))
        // Two servings, then two grams (407.5 kcal per 395 g).
        details.findViewById<View>(R.id.quantity_picker_increment).performClick()
        // Two servings: 2 × 407.5 = 815.0.
        waitFor { calories.text.contains("815.0") }
        details.findViewById<AppCompatSpinner>(R.id.layout_food_details_edit_recipe_size).setSelection(1)
        // The second size is grams and the count stays at 2, so the calories are 407.5 × 2 / 395 =
        // 2.063…, shown as 2.06.
        waitFor { calories.text.contains("2.06") }

        details.findViewById<View>(R.id.layout_food_details_recipe_sizes_info).performClick()
        val info = shadowOf(details).nextStartedActivity
        assertEquals(ServingSizeInfoActivity::class.java.name, info.component?.className)
        // The info screen only needs to start without error.
        Robolectric.buildActivity(ServingSizeInfoActivity::class.java, info).setup()

        details.findViewById<AppCompatToggleButton>(R.id.meal_details_favorite).performClick()
        // The toggle saves the favourite on the server, where recipe 4 must then be listed.
        waitFor { favourites(token).contains(4) }

        val add = details.findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button)
        assertEquals(details.getString(R.string.add_to_log), add.text)
        add.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)
        // Robolectric does not pass the result between two separately built activities, so the
        // details result is handed to the landing screen by hand.
        shadowOf(landing).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).resultIntent)
        val basket = ViewModelProvider(landing)[FoodLoggingViewModel::class.java]
        waitFor { basket.recipesUpdatedInBasketLiveData.value!!.any { it.recipeId == "4" } }
        // single() also checks that adding from details did not leave a second entry for the dal.
        val item = basket.recipesUpdatedInBasketLiveData.value!!.single()
        assertEquals(2f to "g", item.servingSize to item.servingUnit)

        // The favourite shows in the favourites tab of the next meal log.
        val dinner = landing(fromPopup(home, R.id.food_log_option_dinner)).get()
        // The favourites tab is index 2 of the new dinner log, which shows the favourite is read
        // from the server and not kept in the lunch screen.
        val favourites = tabList(dinner, 2)
        waitFor { row(favourites, "Dal with brown rice") != null }
    }

    private fun favourites(token: String): List<Int> {
        // Requests the user's favourites with the bearer token and returns their recipe ids; it
        // fails if the body is empty.
        val text = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder()
            .url(AppTestSupport.server.baseUrl() + "/api/recipes/favorites").header("Authorization", "Bearer $token")
            .build()).execute().use { it.body!!.string() }
        return com.google.gson.JsonParser.parseString(text).asJsonArray.map { it.asJsonObject["recipeID"].asInt }
    }

    @Test
    fun logWaterGlassesAndBottle() {
        val (home, login) = home("water@example.com")
        val landing = landing(fromPopup(home, R.id.food_log_option_water)).get()
        // The water containers are found by a depth-first walk of the whole view tree, so a
        // container's index follows its place in the layout.
        val containers = mutableListOf<WaterContainerView>()
        fun collect(v: View) {
            if (v is WaterContainerView) containers.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(landing.window.decorView)
        // Glasses 0 and 1, bottle 0; glass 2 tapped twice is empty again.
        listOf(0, 1, 2, 2, 5).forEach { containers[it].performClick(); waitFor { true } }
        val quantity = landing.findViewById<EditText>(R.id.log_water_quantity)
        // The quantity field follows the filled containers, and the test expects 1.5 once the five
        // taps have run.
        waitFor { quantity.text.toString() == "1.5" }
        val save = landing.findViewById<AppCompatButton>(R.id.water_log_option_save_button)
        assertTrue(save.isEnabled)
        save.performClick()
        // The confirmation dialog is a child fragment of a fragment on the screen, so each
        // fragment's child manager is searched.
        waitFor { landing.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .any { it is ConfirmationDialog } }
        val summary = call("GET", "/api/logging/water_logging/${Utils.getLongDateInServerFormat(System.currentTimeMillis())}/summary",
            token = login.accessToken)!!
        // Today's summary on the server must hold the same 1.5 that the screen showed.
        assertEquals(1.5, summary["current"].asDouble, 0.001)
    }

    @Test
    fun logFastingForChosenMeals() {
        val (home, login) = home("fasting@example.com")
        val landing = landing(fromPopup(home, R.id.food_log_option_fasting)).get()
        val save = landing.findViewById<AppCompatButton>(R.id.fasting_log_option_save_button)
        landing.findViewById<View>(R.id.fasting_fasting_option_breakfast_container).performClick()
        // Save is enabled once at least one meal is checked.
        assertTrue(save.isEnabled)
        // Unchecking the only meal leaves nothing to save.
        landing.findViewById<View>(R.id.fasting_fasting_option_breakfast_container).performClick()
        assertFalse(save.isEnabled)
        landing.findViewById<View>(R.id.fasting_fasting_option_breakfast_container).performClick()
        // Breakfast is checked again and dinner is added, so two meals are saved.
        landing.findViewById<View>(R.id.fasting_fasting_option_dinner_container).performClick()
        save.performClick()
        waitFor { landing.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .any { it is ConfirmationDialog } }
        // The server returns the fasted meals as a JSON array string, in the order Breakfast then
        // Dinner.
        assertEquals("[\"Breakfast\",\"Dinner\"]", AppTestSupport.server.fastedMeals(login.userID,
            Utils.getLongDateInServerFormat(System.currentTimeMillis())))
    }

    @Test
    fun logTypesTurnedOffLeaveThePopup() {
        val (home, _) = home("options@example.com")
        val settings = fromPopup(home, R.id.food_log_option_settings)
        assertEquals(FoodLogOptionsActivity::class.java.name, settings.component?.className)
        // Each call builds the options screen from the same intent, taps the given rows and takes
        // the screen through to destroy, so every call is a separate visit.
        fun toggle(vararg rows: Int) = Robolectric.buildActivity(FoodLogOptionsActivity::class.java, settings).setup().apply {
            rows.forEach { get().findViewById<View>(it).performClick() }
        }.pause().stop().destroy()
        // The first visit turns lunch and water off.
        toggle(R.id.food_log_option_lunch_container, R.id.food_log_option_water_container)

        val fab = home.findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab)
        fab.performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.food_log_option_breakfast).visibility)
        // The popup on the home screen that was already open hides the options that were turned
        // off.
        assertEquals(View.GONE, popup.findViewById<View>(R.id.food_log_option_lunch).visibility)
        assertEquals(View.GONE, popup.findViewById<View>(R.id.food_log_option_water).visibility)

        // Started again with them off, then turned on: they show in the popup and open their logs.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { again.findViewById<View>(R.id.home_activity_bottom_navigation).visibility == View.VISIBLE }
        // This second visit turns both options back on after the new home screen has started, and
        // the test expects its next popup to show them.
        toggle(R.id.food_log_option_lunch_container, R.id.food_log_option_water_container)
        val lunch = fromPopup(again, R.id.food_log_option_lunch)
        // The lunch option passes its meal type to the landing screen as the CHOSEN_MEAL_TYPE
        // extra.
        assertEquals(MealType.MEAL_TYPE_LUNCH, lunch.getSerializableExtra(LogLandingActivity.CHOSEN_MEAL_TYPE))
        assertEquals(View.VISIBLE, shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.food_log_option_water).visibility)
    }

    @Test
    fun basketRulesAndDayValidator() {
        // The host is started before the view model is made by hand, with no activity or login.
        AppTestSupport.startHost()
        val model = FoodLoggingViewModel()
        // 200 kcal for an original serving of 2, now at 3 servings: 200 × 3 / 2 = 300.0.
        val recipe = RecipeSuggestionUiModel("Toast", "200", "", "3", "serving", servingSize = 3f, originalServingSize = 2f)
        model.addRecipeToBasket(recipe)
        // The basket posts its list through the main looper, so the looper is idled before the
        // value is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Calories scale by servings over the original serving; the same recipe replaces its entry.
        assertEquals("300.0", model.recipesUpdatedInBasketLiveData.value!!.single().calories)
        // The same recipe at zero servings replaces its entry and so empties the basket.
        model.addRecipeToBasket(recipe.copy(servingSize = 0f))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.recipesUpdatedInBasketLiveData.value!!.isEmpty())

        val validator = FoodLogEntryDateValidator()
        // The validator accepts yesterday and rejects tomorrow, which is why the date picker
        // offers no future day.
        assertTrue(validator.isValid(System.currentTimeMillis() - day))
        assertFalse(validator.isValid(System.currentTimeMillis() + day))
    }
}
