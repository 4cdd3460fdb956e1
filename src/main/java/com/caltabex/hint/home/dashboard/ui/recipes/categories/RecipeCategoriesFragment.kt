/*
 * Shows featured recipe categories in a list and opens food search or recipe details from it.
 * onViewCreated wires the search button, then observes two LiveData streams from
 * RecipeCategoriesViewModel. The error stream logs the error, hides the progress bar and shows a
 * toast. The list stream builds a fresh adapter and fills the RecyclerView. Only when the
 * remote-config flag is on does the fragment request data with an access token and attach a scroll
 * listener, which tracks the first scroll once and toggles the parent's Add Recipe button. Of the
 * listener callbacks, only recipeDetailsClicked does anything.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.home.dashboard.ui.recipes.RecipesLandingFragment
import com.caltabex.hint.log.landing.ui.LogMealsLandingFragment
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.SuggestionClickedListener
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.search.ui.FoodSearchFragment

class RecipeCategoriesFragment : Fragment(),
    SuggestionClickedListener,
    SuggestionDetailsClickedListener {

    companion object {
        fun newInstance() = RecipeCategoriesFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recipe_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inside the apply block below, this means the new search fragment, so thisFragment is
        // what lets the exit fade be set on the current fragment.
        val thisFragment = this
        requireView().findViewById<TextView>(R.id.activity_recipe_categories_search_button)
            .setOnClickListener { it ->
                val newFragment = FoodSearchFragment.newInstance(MealType.MEAL_TYPE_FEATURED, true)
                // The transitions are set before the transaction is committed, so the
                // shared-element animation applies when the search fragment appears.
                newFragment.apply {
                    sharedElementEnterTransition =
                        LogMealsLandingFragment.DetailsTransition()
                    enterTransition = Fade()
                    thisFragment.exitTransition = Fade()
                    sharedElementReturnTransition =
                        LogMealsLandingFragment.DetailsTransition()
                }
                // The search fragment is added rather than replacing this one, so this fragment
                // stays underneath it. The tapped view is shared under the name
                // food_search_transition, and the back-stack entry means Back removes the search.
                // If there is no activity, the click does nothing.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.setReorderingAllowed(true)
                    ?.addSharedElement(it, "food_search_transition")
                    ?.add(
                        R.id.activity_recipe_categories_fragment_container,
                        newFragment
                    )
                    ?.addToBackStack(FoodSearchFragment::class.simpleName)
                    ?.commit()
            }

        // The view model is scoped to this fragment, so each observer below reads the same
        // instance and its data.
        val viewModel = ViewModelProvider(this)[RecipeCategoriesViewModel::class.java]
        // Observing with viewLifecycleOwner means the callbacks run only while the view exists,
        // and the requireView calls inside depend on that.
        viewModel.recipeCategoriesErrorLiveData.observe(viewLifecycleOwner, Observer { errorMessage ->
            if (errorMessage == null) {
                // A null message is ignored, so nothing is logged, hidden or shown.
                return@Observer
            }
            CommonEventsTracker.logCustomErrorEvent(
                requireContext(),
                this::class.java.simpleName,
                errorMessage
            )
            requireView().findViewById<ProgressBar>(R.id.activity_recipe_categories_loading).visibility =
                View.GONE
            Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
        })
        viewModel.recipeCategoriesLiveData.observe(viewLifecycleOwner, Observer { recipeItems ->
            if (recipeItems.isNullOrEmpty()) {
                return@Observer
            }
            requireView().findViewById<ProgressBar>(R.id.activity_recipe_categories_loading).visibility =
                View.GONE
            // Every non-empty emission gets a new adapter and layout manager, so each update
            // starts from a fresh adapter. The fragment itself is passed to the adapter's
            // constructor.
            val adapter = RecipeCategoriesAdapter(this)
            requireView().findViewById<RecyclerView>(R.id.activity_recipe_categories_list_view).adapter =
                adapter
            requireView().findViewById<RecyclerView>(R.id.activity_recipe_categories_list_view).layoutManager =
                LinearLayoutManager(requireContext())
            adapter.items = recipeItems
            // This event is tracked once per non-empty emission, not once per screen.
            FeaturedRecipesTracker.trackRecipeTabFeaturedCategoryShown(requireContext())

            requireView().findViewById<RecyclerView>(R.id.activity_recipe_categories_list_view)
                .let {
                    // The layout animation runs after the items are set, so it plays on the newly
                    // filled list.
                    Utils.runLayoutAnimations(it)
                }
        })

        // When the flag is off, nothing is fetched and the scroll listener below is never added.
        // The list then stays empty, and this fragment never toggles the parent's Add Recipe
        // button.
        if (!FirebaseRemoteConfigManager.getRecipesPageFeaturedRecipesEnabled()) {
            return
        }

        // Fetch the featured recipe categories once the user is authenticated
        runIfAuthenticated { token ->
            requireView().findViewById<ProgressBar>(R.id.activity_recipe_categories_loading).visibility =
                View.VISIBLE
            // The progress bar is made visible first, so it stays on screen until one of the
            // observers above hides it.
            viewModel.fetRecipeCategories(token)
        }

        // Add scroll listener to track scrolling and show/hide the "Add Recipe" button
        requireView().findViewById<RecyclerView>(R.id.activity_recipe_categories_list_view).run {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    recyclerView.let {
                        val layoutManager = it.layoutManager
                        when (layoutManager) {
                            is LinearLayoutManager -> {
                                val firstItemPosition =
                                    layoutManager.findFirstCompletelyVisibleItemPosition()
                                // For example, once row 1 is the first fully visible row, 1 > 0
                                // and the event fires. The flag stops it from firing again for
                                // this fragment instance. A position of 0 or -1, meaning no row is
                                // fully visible, never fires.
                                if (firstItemPosition > 0 && !trackedScrollAlready) {
                                    trackedScrollAlready = true
                                    FeaturedRecipesTracker.trackRecipeTabFeaturedCategoriesScrolledVertically(
                                        requireContext()
                                    )
                                }
                            }
                        }
                    }

                    // canScrollVertically(-1) is true while content remains above, meaning the
                    // list is not at its top. The safe cast does nothing when the parent is not a
                    // RecipesLandingFragment.
                    if (recyclerView.canScrollVertically(-1)) {
                        // List is scrolled away from the top
                        (parentFragment as? RecipesLandingFragment)?.hideAddRecipeButton()
                    } else {
                        // List is at the top
                        (parentFragment as? RecipesLandingFragment)?.showAddRecipeButton()
                    }
                }
            })
        }
    }


    /**
     * This is a no-op, as are addRecipeToLog, removeRecipeFromLog and mealDetailsClicked, so those
     * clicks cause no action here.
     */
    override fun addMealToLog(mealId: Long, newCount: Int) {
    }

    override fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?) {
    }

    override fun recipeDetailsClicked(
        recipeSuggestionUiModel: RecipeSuggestionUiModel,
        clickedView: View,
        imageUrl: String,
        foodTitle: String,
        mealType: MealType?
    ) {
        // Opens food details with a cart model built from the recipe, null and false, passing the
        // clicked view, image URL and title along. The mealType argument is not used, and nothing
        // happens when the fragment has no activity.
        activity?.let {
            FoodDetailsActivity.launchFoodDetails(
                it,
                FoodDetailsCartModel(recipeSuggestionUiModel, null, false),
                clickedView,
                imageUrl,
                foodTitle
            )
        }
    }

    override fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel) {

    }

    override fun mealDetailsClicked(
        mealId: Long,
        clickedView: View,
        imageUrl: String,
        foodTitle: String
    ) {
    }

    /**
     * This flag lives on the fragment instance, not on the view, so it is not reset when the view
     * is recreated.
     */
    private var trackedScrollAlready = false
}
