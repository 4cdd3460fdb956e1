/*
 * Shows the user's recently logged items as a list of suggestions and turns actions on those rows
 * into basket changes. `onViewCreated` gets FoodLoggingViewModel and DatePickerViewModel from the
 * host activity, so the basket and the chosen date are shared with other screens of that activity.
 * It then wires the adapter with two listener objects and the basket LiveData, and observes the
 * suggestions response to fill the list or show a no-results label. The listeners call basket
 * methods on the view model and send tracking events. A recipe details click opens the food
 * details screen with the chosen date and an in-cart flag.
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

class RecentlyLoggedItemsFragment : Fragment() {
    private var foodLoggingViewModel: FoodLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logged_items_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the fragment has no activity, both view models stay null, every later `?.` call does
        // nothing, and the adapter receives a null LiveData.
        foodLoggingViewModel = activity?.let {
            ViewModelProvider(it).get(FoodLoggingViewModel::class.java)
        }
        datePickerViewModel = activity?.let {
            ViewModelProvider(it).get(DatePickerViewModel::class.java)
        }

        val suggestionsAdapter = SuggestionsAdapter(listener,
            suggestionsDetailsClickListener, foodLoggingViewModel?.recipesUpdatedInBasketLiveData)
        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).adapter =
            suggestionsAdapter
        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).addItemDecoration(
            LogSuggestionItemDecoration()
        )

        // Observing with `viewLifecycleOwner` removes the observer when the view is destroyed. A
        // null result, or a null or empty `recentlyLoggedItems`, shows the no-results label.
        foodLoggingViewModel?.getSuggestionsResponseLiveData?.observe(viewLifecycleOwner, { result ->
            result?.let {
                if (it.recentlyLoggedItems.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility = View.VISIBLE
                } else {
                    suggestionsAdapter.setItems(it.recentlyLoggedItems)
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility = View.GONE
                }
            } ?: run {
                requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility = View.VISIBLE
            }
        })
    }

    /**
     * This is a property initialized when the fragment is constructed, so it already exists when
     * `onViewCreated` passes it to the adapter, even though it is declared later.
     */
    private val suggestionsDetailsClickListener = object : SuggestionDetailsClickedListener {
        override fun recipeDetailsClicked(
            recipeSuggestionUiModel: RecipeSuggestionUiModel,
            clickedView: View,
            imageUrl: String,
            foodTitle: String,
            mealType: MealType?
        ) {
            activity?.let {
                // The `== true` comparison turns a missing view model into false. The chosen date
                // is passed as-is and may be null.
                FoodDetailsActivity.launchFoodDetails(
                    it,
                    FoodDetailsCartModel(recipeSuggestionUiModel,
                        datePickerViewModel?.chosenDateLiveData?.value,
                        foodLoggingViewModel?.isItemInCart(recipeSuggestionUiModel) == true
                    ),
                    clickedView,
                    imageUrl,
                    foodTitle
                )
            }
        }

        override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {

        }
    }

    /**
     * Tracks a page view on every resume, but only once a meal type has been chosen.
     */
    override fun onResume() {
        super.onResume()
        foodLoggingViewModel?.chosenMealType?.let {
            LoggingTracker.trackLogViewedRecentsPage(Hint.applicationContext, it );
                }
    }
    
    /**
     * Like the details listener, this is created at construction so the adapter can take it in
     * `onViewCreated`.
     */
    private val listener = object : SuggestionClickedListener {
        override fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?) {
            // `requireContext` throws if the fragment is detached. "Recents" and "Food" label the
            // source of the add in the tracking event.
            LoggingTracker.trackLogAddToCartFromListClicked(requireContext(), "Recents", "Food")
            foodLoggingViewModel?.addRecipeToBasket(recipe = recipeSuggestionUiModel )
        }

        override fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel) {
            foodLoggingViewModel?.removeRecipeFromBasket(recipeSuggestionUiModel)
        }

        // `newCount` is the picker value forwarded by MealSuggestionViewHolder.
        override fun addMealToLog(mealId: Long, newCount: Int) {
            foodLoggingViewModel?.addMealToBasket(mealId, newCount)
        }
    }
}
