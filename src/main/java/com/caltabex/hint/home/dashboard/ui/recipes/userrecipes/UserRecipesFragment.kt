/*
 * Shows the user's recipes from UserRecipesViewModel.fetchMyRecipes in a paged list with
 * pull-to-refresh, and lets each one be opened, edited or deleted. The view model is scoped to the
 * activity, and the fragment drives it by setting currentPageNumber, calling fetch methods inside
 * runIfAuthenticated and reacting to its LiveData. Page 1 replaces the list and later pages are
 * appended. The scroll listener asks for the next page when the list nears its end. Editing loads
 * full details, turns them into a CreateRecipeDataModel and opens the create screen; a successful
 * delete reloads from page 1.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.userrecipes

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.caltabex.hint.R
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.recipes.RecipesLandingFragment
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeActivity
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeDataModel
import com.caltabex.hint.home.dashboard.ui.recipes.create.Ingredient
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.FoodDetailedInfo
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.ISuggestionItem
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.SuggestionsAdapter
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class UserRecipesFragment : Fragment(), SuggestionDetailsClickedListener, UserRecipeActionListener, SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val TAG = "UserRecipesFragment"
        fun newInstance(): UserRecipesFragment = UserRecipesFragment()
    }

    /**
     * Created in onViewCreated; it holds the list that later pages are appended to.
     */
    private var suggestionsAdapter: SuggestionsAdapter? = null
    private var userRecipesViewModel: UserRecipesViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_recipes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Obtained from the activity, so paging state such as currentPageNumber outlives this
        // fragment's view; this stays null if the fragment has no activity.
        userRecipesViewModel = activity?.let {
            ViewModelProvider(it).get(UserRecipesViewModel::class.java)
        }

        // The fragment is passed in twice, receiving both the details callbacks and the edit and
        // delete callbacks handled below.
        suggestionsAdapter = SuggestionsAdapter(null, this, null, false, this)
        requireView().findViewById<RecyclerView>(R.id.my_recipes_recycler_view).adapter = suggestionsAdapter
        requireView().findViewById<RecyclerView>(R.id.my_recipes_recycler_view).addItemDecoration(LogSuggestionItemDecoration())
        requireView().findViewById<SwipeRefreshLayout>(R.id.my_recipes_refresh_layout).setOnRefreshListener(this)

        // An error stops the spinner and shows the no-results text but leaves any items already in
        // the adapter in place.
        userRecipesViewModel?.getGetMyRecipesErrorLiveData()?.observe(viewLifecycleOwner) { error ->
            error?.let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.my_recipes_refresh_layout).isRefreshing = false
                requireView().findViewById<android.widget.TextView>(R.id.my_recipes_no_results_found).visibility = View.VISIBLE
            }
        }
        userRecipesViewModel?.getGetMyRecipesResponseLiveData()?.observe(viewLifecycleOwner) { response ->
            response?.let { responseData ->
                val searchResults = responseData.searchResults ?: return@let
                requireView().findViewById<SwipeRefreshLayout>(R.id.my_recipes_refresh_layout).isRefreshing = false
                // The empty message appears only when this page is empty and nothing is shown yet;
                // an empty later page with items on screen goes to the else branch and keeps them.
                if (searchResults.isEmpty() && suggestionsAdapter?.currentList.isNullOrEmpty()) {
                    requireView().findViewById<android.widget.TextView>(R.id.my_recipes_no_results_found).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<android.widget.TextView>(R.id.my_recipes_no_results_found).visibility = View.GONE
                    // Later pages are appended to the items already shown
                    val newResults = if (userRecipesViewModel?.currentPageNumber ?: 0 > 1) {
                        ArrayList<ISuggestionItem>(suggestionsAdapter?.currentList ?: emptyList())
                    } else {
                        ArrayList<ISuggestionItem>()
                    }
                    newResults.addAll(searchResults)
                    suggestionsAdapter?.setItems(newResults)
                    // Only a fresh first page jumps back to the top; appended pages keep the
                    // scroll position.
                    if (userRecipesViewModel?.currentPageNumber == 1) {
                        requireView().findViewById<RecyclerView>(R.id.my_recipes_recycler_view).scrollToPosition(0)
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.my_recipes_recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // canScrollVertically(-1) is false only at the very top, so the add-recipe button
                // shows there and hides once the list is scrolled down.
                if (!recyclerView.canScrollVertically(-1)) {
                    (parentFragment as? RecipesLandingFragment)?.showAddRecipeButton()
                } else {
                    (parentFragment as? RecipesLandingFragment)?.hideAddRecipeButton()
                }

                // Skips paging while a request is pending, so a burst of scroll events triggers
                // only one page request; this relies on the view model maintaining
                // fetchInProgress.
                if (userRecipesViewModel?.fetchInProgress == true) return

                // The list is expected to use a LinearLayoutManager, since this cast has no
                // fallback.
                val layoutManager = requireView().findViewById<RecyclerView>(R.id.my_recipes_recycler_view).layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = suggestionsAdapter?.itemCount ?: 0

                // Load the next page when close to the end of the list
                if (lastVisibleItemPosition >= totalItemCount - 5) {
                    // The total comes from the latest response's searchResultMeta, and a missing
                    // total counts as 0, which stops paging. Example: 25 items shown, total 40,
                    // last visible position 21 ≥ 20, so page 2 becomes page 3.
                    if (suggestionsAdapter?.itemCount ?: 0 < (userRecipesViewModel?.getGetMyRecipesResponseLiveData()?.value?.searchResultMeta?.total ?: 0)) {
                        // The page number is raised before fetching, so the response observer sees
                        // a page above 1 and appends.
                        userRecipesViewModel?.currentPageNumber = (userRecipesViewModel?.currentPageNumber ?: 0) + 1
                        runIfAuthenticated { token ->
                            userRecipesViewModel?.fetchMyRecipes(token)
                        }
                    }
                }
            }
        })

        // Clearing the details after launching matters because LiveData redelivers its latest
        // value to a new observer, which would reopen the create screen when the view is
        // recreated.
        userRecipesViewModel?.getRecipeDetailsLiveData()?.observe(viewLifecycleOwner) { recipeDetails ->
            recipeDetails?.let {
                val dataModel = buildCreateRecipeDataModel(it)
                CreateRecipeActivity.launchActivity(requireContext(), dataModel)
                userRecipesViewModel?.clearRecipeDetails()
            }
        }

        userRecipesViewModel?.getRecipeDetailsErrorLiveData()?.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let {
                com.google.android.material.snackbar.Snackbar.make(requireView(), it, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
            }
        }

        // On success, reloading page 1 replaces the list, so the deleted recipe disappears without
        // local removal.
        userRecipesViewModel?.getDeleteRecipeStatusLiveData()?.observe(viewLifecycleOwner) { isDeleted ->
            isDeleted?.let { success ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.my_recipes_refresh_layout).isRefreshing = false
                if (success) {
                    com.google.android.material.snackbar.Snackbar.make(requireView(), getString(R.string.delete_recipe_success), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
                    runIfAuthenticated { token ->
                        userRecipesViewModel?.currentPageNumber = 1
                        userRecipesViewModel?.fetchMyRecipes(token)
                    }
                } else {
                    com.google.android.material.snackbar.Snackbar.make(requireView(), getString(R.string.generic_error), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Left empty; only recipe items are handled here.
     */
    override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {
        // Not implemented
    }

    /**
     * Opens the details screen with a cart model built from the tapped recipe; mealType is not
     * used.
     */
    override fun recipeDetailsClicked(recipeSuggestionUiModel: RecipeSuggestionUiModel, clickedView: View, imageUrl: String, foodTitle: String, mealType: MealType?) {
        activity?.let {
            FoodDetailsActivity.launchFoodDetails(it, FoodDetailsCartModel(recipeSuggestionUiModel, null, false), clickedView, imageUrl, foodTitle)
        }
    }

    /**
     * recipeId is a string here; when it does not parse as a Long, a generic error is shown
     * instead of fetching details.
     */
    override fun onEditRecipe(recipe: RecipeSuggestionUiModel) {
        Log.i(TAG, "Edit recipe clicked: ${recipe.title}")
        runIfAuthenticated { token ->
            val recipeId = recipe.recipeId.toLongOrNull()
            recipeId?.let { id ->
                userRecipesViewModel?.fetchRecipeDetails(token, id)
            } ?: com.google.android.material.snackbar.Snackbar.make(requireView(), getString(R.string.generic_error), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Nothing is deleted unless the user confirms with the positive button.
     */
    override fun onDeleteRecipe(recipe: RecipeSuggestionUiModel) {
        Log.i(TAG, "Delete recipe clicked: ${recipe.title}")
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.delete_recipe))
            .setMessage(getString(R.string.delete_recipe_confirm))
            .setPositiveButton(getString(R.string.lbl_yes)) { _, _ ->
                runIfAuthenticated { token ->
                    val recipeId = recipe.recipeId.toLongOrNull()
                    // The spinner started here is stopped by the delete-status observer, on
                    // success or failure.
                    recipeId?.let { id ->
                        requireView().findViewById<SwipeRefreshLayout>(R.id.my_recipes_refresh_layout).isRefreshing = true
                        userRecipesViewModel?.deleteRecipe(token, id)
                    } ?: com.google.android.material.snackbar.Snackbar.make(requireView(), getString(R.string.generic_error), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.lbl_no)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Every resume reloads from page 1 with the spinner on, so returning from the create or
     * details screens shows current data.
     */
    override fun onResume() {
        super.onResume()
        runIfAuthenticated { token ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.my_recipes_refresh_layout).isRefreshing = true
            userRecipesViewModel?.currentPageNumber = 1
            userRecipesViewModel?.fetchMyRecipes(token)
        }
    }

    /**
     * The refresh layout shows its own spinner on a swipe; page 1 is requested so the response
     * replaces the list.
     */
    override fun onRefresh() {
        runIfAuthenticated { token ->
            userRecipesViewModel?.currentPageNumber = 1
            userRecipesViewModel?.fetchMyRecipes(token)
        }
    }

    /**
     * The view model belongs to the activity and is not cleared with this view, so it is reset
     * here before the view goes away.
     */
    override fun onDestroyView() {
        userRecipesViewModel?.clear()
        super.onDestroyView()
    }

    /**
     * Maps fetched details into the create screen's model. Null composition entries are skipped,
     * and a missing ingredient id, name or unit becomes an empty string while a missing quantity
     * becomes 0.0.
     */
    private fun buildCreateRecipeDataModel(recipeDetails: FoodDetailedInfo): CreateRecipeDataModel {
        val ingredients = ArrayList<Ingredient>()
        recipeDetails.composition?.filterNotNull()?.forEach { compositionItem ->
            ingredients.add(Ingredient(
                compositionItem.ingredient?.id ?: "",
                compositionItem.ingredient?.name ?: "",
                compositionItem.quantity ?: 0.0,
                compositionItem.unit ?: ""
            ))
        }

        // Missing or empty instructions stay null. Otherwise they are numbered from 1 after nulls
        // are dropped, so [A, null, B] becomes 1 A and 2 B.
        val instructions = if (recipeDetails.instructions.isNullOrEmpty()) null else {
            ArrayList<com.caltabex.hint.home.dashboard.ui.recipes.create.Instruction>().apply {
                recipeDetails.instructions?.filterNotNull()?.forEachIndexed { index, instruction ->
                    add(com.caltabex.hint.home.dashboard.ui.recipes.create.Instruction(
                        index + 1,
                        instruction.title ?: "",
                        instruction.description ?: ""
                    ))
                }
            }
        }

        // A missing exclusive flag defaults to true, and null entries are dropped from
        // supportedUnits.
        return CreateRecipeDataModel(
            recipeDetails.id,
            recipeDetails.name,
            recipeDetails.servingSize,
            recipeDetails.servingUnit,
            recipeDetails.imageURL,
            ingredients,
            recipeDetails.exclusive ?: true,
            recipeDetails.supportedUnits?.filterNotNull(),
            recipeDetails.description,
            instructions,
            null
        )
    }
}
