/*
 * Shows a loading spinner, then asks the activity-scoped FoodLoggingViewModel for suggestions in
 * its category. It reacts to three of the view model's streams: errors hide the spinner and show a
 * toast, the first search response swaps in a FoodSearchFragment child, and a false logging status
 * ends the activity. Tapping an item's details opens FoodDetailsActivity with a cart model. The
 * remaining listener callbacks do nothing here.
 */
package com.caltabex.hint.log.landing.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.transition.Fade
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.SuggestionClickedListener
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.SuggestionsAdapter
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.search.ui.FoodSearchFragment

class FeaturedMealsLandingFragment : Fragment(), SuggestionClickedListener, SuggestionDetailsClickedListener {

    companion object {
        fun newInstance(): FeaturedMealsLandingFragment {
            return FeaturedMealsLandingFragment()
        }
    }

    private var suggestionsAdapter: SuggestionsAdapter? = null
    /**
     * Copied from the view model in onViewCreated. It stays null if the view model has no meal
     * type.
     */
    private var chosenMealType: MealType? = null
    /**
     * Set to the current time just before suggestions are requested. Before that it is 0.
     */
    private var dateChosen: Long = 0
    private var foodLoggingViewModel: FoodLoggingViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_featured_food_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this instance is the same one that anything else asking the
        // same activity for FoodLoggingViewModel receives.
        foodLoggingViewModel = ViewModelProvider(requireActivity()).get(FoodLoggingViewModel::class.java)
        suggestionsAdapter = SuggestionsAdapter(this@FeaturedMealsLandingFragment, this@FeaturedMealsLandingFragment, foodLoggingViewModel?.recipesUpdatedInBasketLiveData)
        requireView().findViewById<ProgressBar>(R.id.activity_featured_log_food_loading).visibility = View.VISIBLE
        // All observers and the request are set up only when the view model and its chosenMealType
        // are non-null. Otherwise the spinner stays visible and nothing is requested.
        foodLoggingViewModel?.let { viewModel ->
            viewModel.chosenMealType?.let {
                chosenMealType = it
                // All observers are bound to viewLifecycleOwner, so they are dropped when this
                // fragment's view is destroyed.
                viewModel.errorLiveData?.observe(viewLifecycleOwner) { errorMessage ->
                    errorMessage?.let {
                        requireView().findViewById<ProgressBar>(R.id.activity_featured_log_food_loading).visibility = View.GONE
                        Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                        CommonEventsTracker.logCustomErrorEvent(requireContext(), javaClass.simpleName, errorMessage)
                    }
                }
                viewModel.getSearchResponseLiveData?.observe(viewLifecycleOwner) {
                    // Stops observing after the first emission, so later search responses do not
                    // add the child fragment again.
                    foodLoggingViewModel?.getSearchResponseLiveData?.removeObservers(viewLifecycleOwner)
                    requireView().findViewById<ProgressBar>(R.id.activity_featured_log_food_loading).visibility = View.GONE
                    // Skips adding a child when the container already holds one, for example one
                    // restored by the child fragment manager.
                    if (childFragmentManager.findFragmentById(R.id.activity_featured_log_food_fragment) != null) return@observe
                    val foodSearchFragment = FoodSearchFragment.newInstance(chosenMealType, true)
                    foodSearchFragment.sharedElementEnterTransition = LogMealsLandingFragment.DetailsTransition()
                    foodSearchFragment.enterTransition = Fade()
                    // Fade is set as this fragment's own exit transition, not the child's.
                    exitTransition = Fade()
                    foodSearchFragment.sharedElementReturnTransition = LogMealsLandingFragment.DetailsTransition()
                    childFragmentManager
                        .beginTransaction()
                        .add(R.id.activity_featured_log_food_fragment, foodSearchFragment, null)
                        .commit()
                }
                // A null status is ignored and true does nothing. False shows a toast, logs an
                // error event and finishes the host activity.
                viewModel.foodLoggingStatus?.observe(viewLifecycleOwner) { logSuccessfullyDone ->
                    logSuccessfullyDone?.let {
                        if (!logSuccessfullyDone) {
                            Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_LONG).show()
                            CommonEventsTracker.logCustomErrorEvent(requireContext(), javaClass.simpleName, "Food log status invalid")
                            activity?.finish()
                        }
                    }
                }
                dateChosen = System.currentTimeMillis()
                // runIfAuthenticated supplies the token. The !! throws if the view model's
                // categoryTag is null, so it must be set before this view is created.
                runIfAuthenticated { token ->
                    foodLoggingViewModel?.getSuggestionsForCategory(token, foodLoggingViewModel?.categoryTag!!)
                }
            }
        }
    }

    /**
     * The in-cart flag is false when the view model is null or isItemInCart returns false. Nothing
     * launches when the fragment is not attached to an activity.
     */
    override fun recipeDetailsClicked(recipeSuggestionUiModel: RecipeSuggestionUiModel, clickedView: View, imageUrl: String, foodTitle: String, mealType: MealType?) {
        activity?.let {
            FoodDetailsActivity.launchFoodDetails(
                it,
                FoodDetailsCartModel(recipeSuggestionUiModel, null, foodLoggingViewModel?.isItemInCart(recipeSuggestionUiModel) == true),
                clickedView,
                imageUrl,
                foodTitle
            )
        }
    }

    /**
     * These listener callbacks are intentionally empty in this fragment, so adding, removing and
     * meal-detail clicks have no effect here.
     */
    override fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?) {}

    override fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel) {}

    override fun addMealToLog(mealId: Long, newCount: Int) {}

    override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {}
}
