/*
 * Shows the signed-in user's favorite recipes in a pull-to-refresh list. When the view is created,
 * it gets an activity-scoped FavoriteRecipesViewModel, wires the adapter, scroll listener and
 * refresh listener, and observes the ViewModel's response and error LiveData. A fetch starts on
 * every resume and on each pull, but only when runIfAuthenticated supplies a token. Results arrive
 * later through the observers, which stop the spinner and toggle the empty message. Tapping a
 * recipe opens FoodDetailsActivity.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.recipes.RecipesLandingFragment
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.SuggestionsAdapter
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class FavoriteRecipesFragment : Fragment(), SuggestionDetailsClickedListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Nullable because it is set only in onViewCreated; every use goes through ?. so a missing
     * ViewModel turns loads into no-ops.
     */
    private var favoriteRecipesViewModel: FavoriteRecipesViewModel? = null

    private var suggestionsAdapter: SuggestionsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_favorite_recipes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the host activity, so the ViewModel and its last result outlive this view; if
        // the activity isn't a ViewModelStoreOwner the field stays null.
        favoriteRecipesViewModel = (activity as? ViewModelStoreOwner)?.let { owner: ViewModelStoreOwner ->
            ViewModelProvider(owner).get(FavoriteRecipesViewModel::class.java)
        }

        // The fragment passes itself as the listener, so row taps land in recipeDetailsClicked.
        suggestionsAdapter = SuggestionsAdapter(null, this, null)

        requireView().findViewById<RecyclerView>(R.id.favorite_recipes_recycler_view).adapter =
            suggestionsAdapter

        requireView().findViewById<RecyclerView>(R.id.favorite_recipes_recycler_view).addItemDecoration(
            LogSuggestionItemDecoration()
        )

        // A pull calls onRefresh, which refetches without setting isRefreshing, since the layout
        // shows its own spinner for a user pull.
        requireView().findViewById<SwipeRefreshLayout>(R.id.favorite_recipes_refresh_layout).setOnRefreshListener(this)

        requireView().findViewById<RecyclerView>(R.id.favorite_recipes_recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(-1) is true once the list has moved off its top, so the
                // parent's add button hides while scrolled and returns at the top; nothing happens
                // if the parent isn't a RecipesLandingFragment.
                if (recyclerView.canScrollVertically(-1)) {
                    (parentFragment as? RecipesLandingFragment)?.hideAddRecipeButton()
                } else {
                    (parentFragment as? RecipesLandingFragment)?.showAddRecipeButton()
                }
            }
        })

        favoriteRecipesViewModel?.getFavoritesErrorLiveData?.observe(viewLifecycleOwner) {
            // Null errors are ignored; an error stops the spinner and shows the no-results text
            // but leaves any rows already shown.
            it?.let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.favorite_recipes_refresh_layout).isRefreshing = false
                requireView().findViewById<TextView>(R.id.favorite_recipes_no_results_found).visibility = VISIBLE
            }
        }

        // LiveData hands a new observer its latest value, so a recreated view redraws the previous
        // result at once. A null or empty favorites list shows the message and empties the list.
        favoriteRecipesViewModel?.getFavoritesResponseLiveData?.observe(viewLifecycleOwner) { suggestionsDataList ->
            suggestionsDataList?.let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.favorite_recipes_refresh_layout).isRefreshing = false
                if (it.userFavorites.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.favorite_recipes_no_results_found).visibility = VISIBLE
                    suggestionsAdapter?.setItems(emptyList())
                } else {
                    requireView().findViewById<TextView>(R.id.favorite_recipes_no_results_found).visibility = GONE
                    suggestionsAdapter?.setItems(it.userFavorites)
                }
            } ?: run {
                requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility = VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The block runs only when a token exists, passed as it; the spinner is turned on here
        // because a load started by a resume has no pull gesture to show one.
        runIfAuthenticated {
            requireView().findViewById<SwipeRefreshLayout>(R.id.favorite_recipes_refresh_layout).isRefreshing = true
            favoriteRecipesViewModel?.getFavoriteRecipes(it)
        }
    }

    companion object {
        fun newInstance() = FavoriteRecipesFragment()
    }

    override fun onRefresh() {
        runIfAuthenticated {
            favoriteRecipesViewModel?.getFavoriteRecipes(it)
        }
    }

    /**
     * mealType is not used; the cart model wraps the tapped recipe with the other two arguments
     * fixed to null and false.
     */
    override fun recipeDetailsClicked(
        recipeSuggestionUiModel: RecipeSuggestionUiModel,
        clickedView: View,
        imageUrl: String,
        foodTitle: String,
        mealType: MealType?
    ) {
        // activity is null once the fragment is detached, and then the tap is dropped.
        activity?.let {
            FoodDetailsActivity.launchFoodDetails(
                activity = it,
                foodDetailsCartModel = FoodDetailsCartModel(
                    recipeSuggestionUiModel, null, false
                ),
                clickedView = clickedView,
                imageUrl = imageUrl,
                foodTitle = foodTitle
            )
        }
    }

    override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {
        TODO("Not yet implemented")
    }

}
