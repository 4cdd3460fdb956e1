/*
 * Drives one signed-in user's own recipe through creation, a check against the server, an edit and
 * a deletion. Each UI step runs in HomeActivity's search tab or in CreateRecipeActivity under
 * Robolectric, and the server state it caused is then read back through AppTestSupport.call. The
 * private helpers wrap the repeated interactions. They open the form from a launched intent, fill
 * it through the picker sheets and input dialogs it shows, wait for a tagged DialogFragment to
 * have a view, and accept confirmations. Several helpers read ShadowDialog.getLatestDialog, so
 * each must run right after the tap that opens its dialog.
 */
package com.caltabex.hint.recipes

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeActivity
import com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients.IngredientSearchViewModel
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Create a recipe from the search tab, find it in My recipes, edit it, delete it. */
@RunWith(RobolectricTestRunner::class)
class OwnRecipesTest {

    /**
     * One flow from an empty account to a deleted recipe. Each part relies on the state the part
     * before it left, both on screen and on the server.
     */
    @Test
    fun createEditAndDeleteOwnRecipe() {
        // The returned token is used only for the direct server calls below; the activities rely
        // on the sign-in itself.
        val token = RecipeViews.signIn("cook@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The bottom navigation is switched to the search tab only once it is visible.
        AppTestSupport.idleUntil { home.findViewById<View>(R.id.home_activity_bottom_navigation).visibility == View.VISIBLE }
        home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId = R.id.action_search
        // The search tab is ready once its recipes landing, found by the add-recipe button, is in
        // the view tree.
        AppTestSupport.idleUntil { home.findViewById<View?>(R.id.fragment_recipes_landing_add_recipe_button) != null }
        // Pops every activity the home screen has started so far, so the nextStartedActivity read
        // after the add tap is the one that tap started.
        while (shadowOf(home).nextStartedActivity != null) Unit
        home.findViewById<View>(R.id.fragment_recipes_landing_add_recipe_button).performClick()
        // open also asserts that the intent targets CreateRecipeActivity.
        val create = open(shadowOf(home).nextStartedActivity)

        // Save stays off while a required field is empty.
        val save = create.findViewById<View>(R.id.create_recipe_save_button)
        // Save starts disabled because the name, serving size and ingredients are still empty.
        assertFalse(save.isEnabled)
        create.findViewById<EditText>(R.id.create_recipe_name).setText("Lentil rice bowl")
        // The serving size is entered through the picker's own input dialog, as a user would enter
        // it.
        typeQuantity(create.findViewById(R.id.create_recipe_serving_size_picker), "2")
        // After a cleared search, a search without results hides the last search's count; a search
        // typed just before the ingredient search closes does nothing once it is gone.
        create.findViewById<View>(R.id.create_recipe_add_ingredient_button).performClick()
        // The view may be missing until the ingredient search is attached, hence the nullable
        // lookup.
        AppTestSupport.idleUntil { create.findViewById<EditText?>(R.id.fragment_ingredient_search_button) != null }
        val search = create.findViewById<EditText>(R.id.fragment_ingredient_search_button)
        search.setText("lentil")
        // Advances the main looper's clock by 300 ms so that any delayed work scheduled by the
        // typed text runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Waits until a result row reading exactly "Lentils, cooked" is shown, which proves the
        // "lentil" search returned.
        RecipeViews.row(create, "Lentils, cooked")
        search.setText("")
        search.setText("no such food")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // ViewModelProvider on the activity returns the instance held in the activity's
        // ViewModelStore, so the test can wait on the same live data a fragment scoped to the
        // activity observes.
        val ingredientSearch = ViewModelProvider(create)[IngredientSearchViewModel::class.java]
        // The wait ends only when the latest response has an empty item list, that is, once the
        // "no such food" search has come back.
        AppTestSupport.idleUntil { ingredientSearch.getSearchResponseLiveData.value?.items?.isEmpty() == true }
        assertEquals(View.GONE, create.findViewById<View>(R.id.fragment_ingredient_search_results_count).visibility)
        search.setText("rice")
        create.findViewById<View>(R.id.fragment_ingredient_search_back_button).performClick()
        // The "rice" text was typed just before closing, so this 300 ms lets any work it scheduled
        // fire after the search screen is gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Each call opens the search again, picks the row and sets the amount in grams. The
        // ingredients end up in the order 150 then 200.
        addIngredient(create, "lentil", "Lentils, cooked", "150")
        addIngredient(create, "rice", "Brown rice, cooked", "200")
        // A quantity typed into the edit sheet, closed without Update, is not kept.
        RecipeViews.row(create, "Lentils, cooked").findViewById<View>(R.id.edit_ingredient_button).performClick()
        // The edit button opens the same picker sheet that adding uses, under the tag
        // "IngredientPickerFragment".
        val picker = sheet(create, "IngredientPickerFragment")
        typeQuantity(picker.requireView().findViewById(R.id.ingredient_picker_serving_quantity_picker), "90")
        // Cancelling the dialog dismisses the sheet without its Update button, so the typed 90
        // must not replace the 150.
        picker.requireDialog().cancel()
        // The sheet counts as closed once its fragment no longer has a view.
        AppTestSupport.idleUntil { picker.view == null }
        // Save is already enabled with no instructions, so instructions are not among its required
        // fields.
        assertTrue(save.isEnabled)
        addInstruction(create, "Warm", "Warm the lentils.")
        addInstruction(create, "Serve", "Serve over the rice.")
        // Waits for the second instruction's row before saving, so both instructions are in the
        // form.
        RecipeViews.row(create, "Serve over the rice.")
        // confirm taps Save and then the positive button of the confirmation dialog that Save
        // opens.
        confirm(create, save)
        // The "view recipe" view of the creation dialog is accepted either inside the activity's
        // window or in the latest dialog.
        AppTestSupport.idleUntil { create.findViewById<View?>(R.id.dialog_recipe_create_view_recipe)?.isShown == true ||
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_recipe_create_view_recipe) != null }

        // Reads the first page of the user's recipes, 12 per page and sorted "dsc". The account is
        // new, so the one item is the recipe just saved.
        val mine = AppTestSupport.call("GET", "/api/recipes/user?page=1&per=12&sort=dsc", token = token)!!.getAsJsonArray("items")
        assertEquals(1, mine.size())
        // The server id of the recipe; the edit and delete checks below read details by it.
        val id = mine[0].asJsonObject["id"].asInt
        val saved = details(id, token)
        assertEquals("Lentil rice bowl", saved["name"].asString)
        assertEquals(2.0, saved["servingSize"].asDouble, 0.0)
        // Quantities 150 and 200 in the order they were added show that the cancelled 90 was
        // dropped.
        assertEquals(listOf(150.0, 200.0), saved.getAsJsonArray("composition").map { it.asJsonObject["quantity"].asDouble })
        assertEquals(listOf("Warm", "Serve"), saved.getAsJsonArray("instructions").map { it.asJsonObject["title"].asString })

        // My recipes, as the dashboard's action opens it: the search tab on its third page.
        home.searchDefaultTab = 2
        // With searchDefaultTab set to 2, navigating to the search tab opens its third page, My
        // recipes.
        home.navigateToTab(HomeActivity.SEARCH_TAG)
        // The edit button of the recipe's row starts the create screen in edit mode.
        RecipeViews.row(home, "Lentil rice bowl").findViewById<View>(R.id.recipe_suggestion_edit_button).performClick()
        // launch is a var so the wait's lambda can store the intent it pops. The start may come
        // only after the main looper runs.
        var launch: android.content.Intent? = null
        AppTestSupport.idleUntil { launch = shadowOf(home).nextStartedActivity; launch != null }
        // open waits for the form's content to show, so the name field below is filled from the
        // saved recipe.
        val edit = open(launch!!)
        val name = edit.findViewById<EditText>(R.id.create_recipe_name)
        assertEquals("Lentil rice bowl", name.text.toString())
        name.setText("Lentil rice bowl, spiced")
        confirm(edit, edit.findViewById(R.id.create_recipe_save_button))
        // The server is polled through idleUntil until the rename shows up, because the save
        // finishes asynchronously.
        AppTestSupport.idleUntil { details(id, token)["name"].asString == "Lentil rice bowl, spiced" }
        // Changing only the name keeps both ingredients on the server.
        assertEquals(2, details(id, token).getAsJsonArray("composition").size())

        // The delete button of the row asks for confirmation; the next line accepts it through the
        // latest dialog's positive button.
        RecipeViews.row(home, "Lentil rice bowl").findViewById<View>(R.id.recipe_suggestion_delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each pass lays the window out again so the list rebinds its rows after the delete.
        AppTestSupport.idleUntil {
            RecipeViews.layOut(home)
            "Lentil rice bowl" !in RecipeViews.texts(home.findViewById(R.id.my_recipes_recycler_view))
        }
        // The server's first page is empty, so the delete reached the server and did not only
        // change the list.
        assertEquals(0, AppTestSupport.call("GET", "/api/recipes/user?page=1&per=12&sort=dsc", token = token)!!
            .getAsJsonArray("items").size())
    }

    /**
     * Builds the create screen from a started intent and waits until its content is visible. It
     * then lays the window out so that lists inside the form bind their rows before any row
     * lookup.
     */
    private fun open(intent: android.content.Intent): CreateRecipeActivity {
        assertEquals(CreateRecipeActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(CreateRecipeActivity::class.java, intent).setup().get()
        AppTestSupport.idleUntil { activity.findViewById<View>(R.id.create_recipe_content).visibility == View.VISIBLE }
        RecipeViews.layOut(activity)
        return activity
    }

    /**
     * Fetches a recipe's details by id; the !! fails the test if the call returns no body.
     */
    private fun details(id: Int, token: String): JsonObject = AppTestSupport.call("GET", "/api/recipes/details/$id", token = token)!!

    /** Taps [button] and the confirmation's "yes". */
    private fun confirm(activity: FragmentActivity, button: View) {
        // The confirmation dialog must be open before getLatestDialog is read, so the tap comes
        // first.
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Searches [query], picks [name] and types [quantity] into the picker sheet, then adds it. */
    private fun addIngredient(activity: FragmentActivity, query: String, name: String, quantity: String) {
        // Opens a new ingredient search each time; the search screen closes again after every add.
        activity.findViewById<View>(R.id.create_recipe_add_ingredient_button).performClick()
        AppTestSupport.idleUntil { activity.findViewById<EditText?>(R.id.fragment_ingredient_search_button) != null }
        activity.findViewById<EditText>(R.id.fragment_ingredient_search_button).setText(query)
        // Gives the typed query 300 ms of main-looper time before its result rows are looked for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        RecipeViews.row(activity, name).performClick()
        val sheet = sheet(activity, "IngredientPickerFragment")
        typeQuantity(sheet.requireView().findViewById(R.id.ingredient_picker_serving_quantity_picker), quantity)
        sheet.requireView().findViewById<View>(R.id.ingredient_picker_add_button).performClick()
        // The add is done once the search screen has left the view tree.
        AppTestSupport.idleUntil { activity.findViewById<View?>(R.id.fragment_ingredient_search_button) == null }
        // The picked ingredient now shows as a row of the recipe form.
        RecipeViews.row(activity, name)
    }

    /** Taps a quantity picker's value and types [quantity] into the box it opens. */
    private fun typeQuantity(picker: View, quantity: String) {
        // Tapping the current value opens an AlertDialog with a text box. The next line assumes
        // that dialog is the latest one shown.
        picker.findViewById<View>(R.id.quantity_picker_current_pick).performClick()
        val input = ShadowDialog.getLatestDialog() as AlertDialog
        input.findViewById<EditText>(R.id.quantity_picker_user_input)!!.setText(quantity)
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idleUntil { true }
    }

    /**
     * Opens the instruction sheet, fills in its title and description, and taps its add button.
     */
    private fun addInstruction(activity: FragmentActivity, title: String, description: String) {
        activity.findViewById<View>(R.id.create_recipe_add_instruction_button).performClick()
        val sheet = sheet(activity, "CreateInstructionBottomSheetFragment").requireView()
        sheet.findViewById<EditText>(R.id.create_instruction_title).setText(title)
        sheet.findViewById<EditText>(R.id.instruction_description_edit_text).setText(description)
        sheet.findViewById<View>(R.id.create_instruction_add_button).performClick()
        AppTestSupport.idleUntil { true }
    }

    /**
     * The `as?` cast yields null for a missing or non-dialog fragment, so the wait keeps going
     * until the tagged DialogFragment exists and has a view.
     */
    private fun sheet(activity: FragmentActivity, tag: String): DialogFragment {
        var sheet: DialogFragment? = null
        AppTestSupport.idleUntil {
            sheet = activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment
            sheet?.view != null
        }
        // Non-null here, because the wait only ends once sheet has a view.
        return sheet!!
    }
}
