package com.caltabex.hint.recipes

import android.view.View
import androidx.recyclerview.widget.RecyclerView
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

/** J9: the search tab's categories, a category's recipes, favourites and a recipe's details. */
@RunWith(RobolectricTestRunner::class)
class BrowseRecipesTest {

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
