package com.caltabex.hint.recipes

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.testing.AppTestSupport
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The search tab's categories, a category's recipes, favourites and a recipe's details. */
@RunWith(RobolectricTestRunner::class)
class BrowseRecipesTest {

    @Test
    fun searchTabShowsCategoriesCategoryRecipesAndFavourites() {
        val token = RecipeViews.signIn("recipes.browse@example.com")
        AppTestSupport.call("PUT", "/api/recipes/5/favorites", emptyMap<String, Any>(), token)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // The tabs work once the first tab shows, which waits for the store's products in a new process.
        AppTestSupport.idleUntil { home.supportFragmentManager.findFragmentById(R.id.home_activity_fragment_container) != null }
        home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId = R.id.action_search
        AppTestSupport.idleUntil { home.findViewById<View?>(R.id.fragment_recipes_landing_add_recipe_button) != null }
        while (shadowOf(home).nextStartedActivity != null || shadowOf(home).nextStartedActivityForResult != null) Unit

        // Chips for the server's categories, then each featured category's title and recipes.
        RecipeViews.row(home, "Spinach omelette")
        val chips = home.findViewById<ChipGroup>(R.id.category_picker_filter_chip_group)
        assertEquals(listOf("breakfast", "lunch", "dinner", "snack", "high-protein", "vegetarian", "vegan"),
            RecipeViews.texts(chips))

        // A chip opens the featured landing for its category, which lists the recipes with that tag.
        (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text == "high-protein" }.performClick()
        val launch = shadowOf(home).nextStartedActivity
        assertEquals(MealType.MEAL_TYPE_FEATURED, launch.getSerializableExtra(LogLandingActivity.CHOSEN_MEAL_TYPE))
        assertEquals("high-protein", launch.getStringExtra(LogLandingActivity.CHOSEN_CATEGORY_TAG))
        val landing = Robolectric.buildActivity(LogLandingActivity::class.java, launch).setup().get()
        // The card's transition ignores a tap within its duration (450 ms) of the card's showing.
        val card = RecipeViews.row(landing, "Tofu stir fry")
        val shown = RecipeViews.texts(landing.findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview))
        assertTrue(shown.containsAll(listOf("Spinach omelette", "Grilled chicken salad", "Greek yogurt with almonds")))
        assertTrue("Chickpea curry" !in shown)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        card.performClick()
        val details = shadowOf(landing).nextStartedActivity
        assertEquals(FoodDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("Tofu stir fry", details.getStringExtra("FOOD_TITLE"))

        // The favourites tab lists the user's favourite.
        home.findViewById<TabLayout>(R.id.fragment_recipes_landing_tab_layout).getTabAt(1)!!.select()
        RecipeViews.row(home, "Grilled chicken salad")
        // Its last favourite removed, the list empties on coming back.
        AppTestSupport.call("DELETE", "/api/recipes/5/favorites", token = token)
        controller.pause().resume()
        AppTestSupport.idleUntil { home.findViewById<RecyclerView>(R.id.favorite_recipes_recycler_view).adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.favorite_recipes_no_results_found).visibility)

        // A favourites load that fails (the account is gone) on coming back stops the spinner and says so.
        AppTestSupport.call("DELETE", "/api/users", token = token)
        controller.pause().resume()
        val refresh = home.findViewById<SwipeRefreshLayout>(R.id.favorite_recipes_refresh_layout)
        AppTestSupport.idleUntil { !refresh.isRefreshing }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.favorite_recipes_no_results_found).visibility)
    }

    @Test
    fun categoryLoadsItsNextPageWhenScrolledToTheEnd() {
        val token = RecipeViews.signIn("pages@example.com")
        // 24 own snacks and the 3 of the catalog: 27, more than a page of 25.
        repeat(24) { i ->
            AppTestSupport.call("POST", "/api/recipes/", mapOf("name" to "Snack $i", "servingSize" to 1, "servingUnit" to "serving",
                "mealTypes" to listOf("Snack"), "composition" to listOf(mapOf("ingredientID" to "ing-6", "name" to "Brown rice, cooked",
                    "quantity" to 10, "unit" to "g"))), token)
        }
        // As a category header's "view all" opens it.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        LogLandingActivity.launchActivity(caller, MealType.MEAL_TYPE_FEATURED, "snack")
        val landing = Robolectric.buildActivity(LogLandingActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        RecipeViews.row(landing, "Apple with peanut butter")
        val list = landing.findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview)
        assertEquals(25, list.adapter!!.itemCount)
        list.scrollToPosition(24)
        AppTestSupport.idleUntil { RecipeViews.layOut(landing); list.adapter!!.itemCount == 27 }
        list.scrollToPosition(26)
        RecipeViews.row(landing, "Snack 23")
    }
}
