/*
 * Shows the user's favorite foods as a list that feeds the food-logging basket. Both view models
 * are scoped to the host activity, so the basket, the chosen meal type and the chosen date are
 * shared with whatever else that activity hosts. onViewCreated builds the adapter around two
 * listener objects, then observes the favorites response and switches between the list and a "no
 * results" text. Add and remove taps go to the basket, recipe taps open the details screen, and
 * onResume records a page-view event for the current meal type.
 */
package com.caltabex.hint.log.suggestions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.ui.FoodLoggingViewModel
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class FavoriteLoggedItemsFragment : Fragment() {
    /**
     * Null until onViewCreated runs, and every use goes through a safe call, so taps made without
     * a view model change nothing.
     */
    private var foodLoggingViewModel: FoodLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_logged_items_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        foodLoggingViewModel = activity?.let {
            ViewModelProvider(it).get(FoodLoggingViewModel::class.java)
        }
        // requireActivity throws if the fragment has no host, while the line above just leaves its
        // field null.
        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)

        // The third argument is the view model's basket-update LiveData, or null when no view
        // model was obtained.
        val adapter = SuggestionsAdapter(
            getListener(),
            getSuggestionsDetailsClickListener(),
            foodLoggingViewModel?.recipesUpdatedInBasketLiveData
        )
        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).addItemDecoration(
            LogSuggestionItemDecoration()
        )

        // Observing with viewLifecycleOwner ends the subscription when the view is destroyed, so a
        // recreated view does not stack a second observer. Null data or a null list shows the
        // empty text, an empty list also shows it, and only a non-empty list hides it and fills
        // the adapter.
        foodLoggingViewModel?.getFavoritesResponseLiveData?.observe(viewLifecycleOwner, { data ->
            data?.userFavorites?.let { userFavorites ->
                if (userFavorites.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility = View.VISIBLE
                } else {
                    (requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found)).visibility = View.GONE
                    adapter.setItems(data.userFavorites)
                }
            }
                ?: run {
                requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility = View.VISIBLE
            }
        })
    }

    private fun getSuggestionsDetailsClickListener(): SuggestionDetailsClickedListener {
        return object : SuggestionDetailsClickedListener {
            override fun recipeDetailsClicked(
                recipeSuggestionUiModel: RecipeSuggestionUiModel,
                clickedView: View,
                imageUrl: String,
                foodTitle: String,
                mealType: MealType?
            ) {
                // If the fragment is detached, activity is null and the tap is ignored.
                activity?.also { activity ->
                    FoodDetailsActivity.launchFoodDetails(
                        activity,
                        FoodDetailsCartModel(
                            recipeSuggestionUiModel,
                            datePickerViewModel?.chosenDateLiveData?.value,
                            foodLoggingViewModel?.isItemInCart(recipeSuggestionUiModel) == true
                        ),
                        clickedView,
                        imageUrl,
                        foodTitle
                    )
                }
            }

            /**
             * Meal detail taps do nothing in this list.
             */
            override fun mealDetailsClicked(
                mealId: Long,
                clickedView: View,
                imageUrl: String,
                foodTitle: String
            ) {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The event is sent only once a meal type has been chosen, and it uses the application
        // context.
        foodLoggingViewModel?.chosenMealType?.let {
            LoggingTracker.trackLogViewedFavoritesPage(Hint.applicationContext, it)
        }
    }

    private fun getListener(): SuggestionClickedListener {
        return object : SuggestionClickedListener {
            override fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?) {
                // Tracks the tap as a food added from the "Favorites" list before the basket
                // changes; requireContext throws if the fragment is detached.
                LoggingTracker.trackLogAddToCartFromListClicked(
                    requireContext(),
                    "Favorites",
                    "Food"
                )
                // The model may be null here and is passed through unchanged.
                foodLoggingViewModel?.addRecipeToBasket(recipeSuggestionUiModel)
            }

            override fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel) {
                foodLoggingViewModel?.removeRecipeFromBasket(recipeSuggestionUiModel)
            }

            override fun addMealToLog(mealId: Long, newCount: Int) {
                foodLoggingViewModel?.addMealToBasket(mealId, newCount)
            }
        }
    }
}
