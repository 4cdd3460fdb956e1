/*
 * Shows food search results in a list, drawing them from activity-scoped view models so the search
 * state and cart are shared with the hosting activity. Typing restarts a debounced search at page
 * one, and scrolling near the end requests the next page. The LiveData observer either replaces or
 * extends the list, depending on the current page number. For the featured meal type the text
 * field is hidden, and results come from a category tag instead of a typed phrase. In search-only
 * mode the list gets no cart listener or cart data, and details open without a chosen date.
 */
package com.caltabex.hint.search.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.ui.FoodLoggingViewModel
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.ISuggestionItem
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration
import com.caltabex.hint.log.suggestions.SuggestionClickedListener
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.SuggestionsAdapter
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class FoodSearchFragment : Fragment() {
    /**
     * Both view models stay null until onViewCreated fetches them from the activity, so every use
     * goes through a safe call.
     */
    private var foodLoggingViewModel: FoodLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null
    /**
     * Read from the fragment arguments; when true, suggestions cannot be added to or removed from
     * the cart from this screen.
     */
    private var searchOnlyMode : Boolean = false

    // Restarts the search from the first page; posted with a delay after each text change
    private val searchRunnable = Runnable {
        // A search posted before the view was destroyed finds no view and does nothing.
        if (view == null) return@Runnable
        foodLoggingViewModel?.currentPageNumber = 1
        fetchSearchResults()
    }

    override fun onResume() {
        super.onResume()
        // Logs a screen view on every resume, tagged with the host activity's class name and this
        // fragment's class name.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_food_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bottom navigation is hidden while the search is shown; onDestroyView makes it
        // visible again.
        activity?.findViewById<View?>(R.id.bottom_nav_container)?.visibility = View.GONE

        foodLoggingViewModel = ViewModelProvider(requireActivity()).get(FoodLoggingViewModel::class.java)
        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)
        searchOnlyMode = arguments?.getBoolean(SEARCH_ONLY_MODE, false) ?: false

        // In search-only mode the adapter receives no add or remove listener and no cart LiveData,
        // so it cannot show or change cart state.
        val listener = if (searchOnlyMode) null else getListener()
        val suggestionsDetailsListener = getSuggestionsDetailsClickListener()
        val  recipesInCart = if (searchOnlyMode) null else foodLoggingViewModel?.recipesUpdatedInBasketLiveData
        val adapter = SuggestionsAdapter(listener, suggestionsDetailsListener, recipesInCart)
        requireView().findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview).addItemDecoration(LogSuggestionItemDecoration())

        // The search container is hidden for the featured meal type, whose results come from a
        // category rather than typed text.
        requireView().findViewById<LinearLayout>(R.id.activity_food_search_container).visibility =  if (foodLoggingViewModel?.chosenMealType != MealType.MEAL_TYPE_FEATURED) View.VISIBLE else View.GONE

        foodLoggingViewModel?.getSearchResponseLiveData?.observe(viewLifecycleOwner) { searchResults ->
            if (searchResults == null) {
                return@observe
            }
            val results = searchResults.searchResults ?: return@observe
            // An empty page that arrives while the list already has items is ignored, so a
            // trailing empty page does not wipe the loaded results.
            if (results.isEmpty() && adapter.currentList.isNotEmpty()) {
                return@observe
            }
            // The count is reset and hidden on each update, and shown again only when the server
            // total is positive.
            requireView().findViewById<TextView>(R.id.activity_food_search_results_count).text = "0"
            requireView().findViewById<TextView>(R.id.activity_food_search_results_count).visibility = View.GONE

            if (foodLoggingViewModel?.chosenMealType != MealType.MEAL_TYPE_FEATURED) {
                val searchbarText = requireView().findViewById<EditText>(R.id.activity_food_search_search_button).text
                // If the field has been cleared, the list is emptied instead of showing results
                // that belong to an earlier phrase.
                if (searchbarText.isNullOrEmpty()) {
                    adapter.setItems(null)
                    return@observe
                }
            }

            val searchResultCount = searchResults.searchResultMeta?.total ?: 0

            if (searchResultCount > 0) {
                requireView().findViewById<TextView>(R.id.activity_food_search_results_count).text = getString(R.string.search_results_count, searchResultCount)
                requireView().findViewById<TextView>(R.id.activity_food_search_results_count).visibility = View.VISIBLE
            }
            // Page one or below starts a fresh list, while later pages append to what is shown.
            // For example, 20 items on screen plus a page of 20 gives 40.
            val items =  if ((foodLoggingViewModel?.currentPageNumber ?: 0) <= 1) ArrayList<ISuggestionItem>() else ArrayList(adapter.currentList)
            items.addAll(results)
            adapter.setItems(items)
        }

        requireView().findViewById<EditText>(R.id.activity_food_search_search_button).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Each edit cancels the pending search and reschedules it 300 ms later, so typing
                // five letters quickly triggers only one search, after the last letter.
                requireView().findViewById<EditText>(R.id.activity_food_search_search_button).removeCallbacks(searchRunnable)
                requireView().findViewById<EditText>(R.id.activity_food_search_search_button).postDelayed(searchRunnable, 300)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // No page is requested while a request is still running, which keeps the page
                // number from advancing twice for one load.
                if (foodLoggingViewModel?.searchInProgress == true) {
                    return
                }

                // Load the next page when the list is scrolled near its end
                val lastVisibleItemPosition = (requireView().findViewById<RecyclerView>(R.id.activity_food_search_results_recyclerview).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // With 20 items and a total of 55, reaching position 15 loads the next page; once
                // the item count reaches the total, no further page is requested.
                if (lastVisibleItemPosition >= (adapter.itemCount - 5)) {
                    if (adapter.itemCount < (foodLoggingViewModel?.getSearchResponseLiveData?.value?.searchResultMeta?.total ?: 0)) {
                        foodLoggingViewModel?.currentPageNumber = (foodLoggingViewModel?.currentPageNumber ?: 0) + 1
                        fetchSearchResults()
                    }

                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard as soon as the user starts dragging the list, but only while
                // it is accepting text.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
                    if (imm.isAcceptingText) {
                        //Hide keyboard
                        imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.activity_food_search_search_button).windowToken, 0)
                    }
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        if (foodLoggingViewModel?.chosenMealType != MealType.MEAL_TYPE_FEATURED) {
            requireView().findViewById<ImageView>(R.id.activity_food_search_clear).setOnClickListener {
                // Clearing the text fires the text watcher, whose delayed search sees an empty
                // term and clears the search data.
                requireView().findViewById<EditText>(R.id.activity_food_search_search_button).setText(null)
            }

            // Focuses the field and asks for the keyboard, so the user can type at once.
            requireView().findViewById<EditText>(R.id.activity_food_search_search_button).requestFocus()

            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            val imm: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(
                requireView().findViewById(R.id.activity_food_search_search_button),
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    /**
     * Callers update currentPageNumber first: the text runnable resets it to 1, and the scroll
     * listener increments it. This method only picks which request to send.
     */
    private fun fetchSearchResults() {
        if (foodLoggingViewModel?.chosenMealType == MealType.MEAL_TYPE_FEATURED) {
            runIfAuthenticated {
                // The featured path requires categoryTag to be set; the !! throws if it is null.
                foodLoggingViewModel?.getSuggestionsForCategory(it, foodLoggingViewModel?.categoryTag!!)
            }
        } else {
            val searchTerm = requireView().findViewById<EditText>(R.id.activity_food_search_search_button).text?.toString()
            // An empty phrase clears the stored results without going through the authentication
            // check.
            if (searchTerm.isNullOrEmpty()) {
                foodLoggingViewModel?.clearSearchData()
                return
            }
            runIfAuthenticated {
                // The phrase is read again here and paired with the callback's token; if either is
                // null, the search data is cleared instead of searched.
                SafeLet.safeLet(requireView().findViewById<EditText>(R.id.activity_food_search_search_button).text?.toString(), it){searchPhrase: String, token: String ->
                    foodLoggingViewModel?.getSearchResults(searchPhrase, token)
                } ?: foodLoggingViewModel?.clearSearchData()
            }
        }
    }

    private fun getSuggestionsDetailsClickListener(): SuggestionDetailsClickedListener{
        return object : SuggestionDetailsClickedListener{
            override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {
            }

            override fun recipeDetailsClicked(
                recipeSuggestionUiModel: RecipeSuggestionUiModel,
                clickedView: View,
                imageUrl: String,
                foodTitle: String,
                mealType: MealType?
            ) {
                // The details screen receives the chosen log date only outside search-only mode,
                // along with whether this recipe is already in the cart.
                val model = FoodDetailsCartModel(recipeSuggestionUiModel,  if (searchOnlyMode) null else datePickerViewModel?.chosenDateLiveData?.value, foodLoggingViewModel?.isItemInCart(recipeSuggestionUiModel) == true)
                // Requires the fragment to be attached to an activity, since activity!! throws
                // otherwise.
                FoodDetailsActivity.launchFoodDetails(activity!!, model, clickedView, imageUrl, foodTitle)
            }
        }
    }

    override fun onDestroyView() {
        // Undoes the setup in onViewCreated: shows the bottom navigation again, calls
        // clearSearchData on the shared view model and hides the keyboard.
        activity?.findViewById<View?>(R.id.bottom_nav_container)?.visibility = View.VISIBLE
        foodLoggingViewModel?.clearSearchData()
        val imm: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.activity_food_search_search_button).windowToken, 0)
        super.onDestroyView()
    }

    private fun getListener() : SuggestionClickedListener {
        return object : SuggestionClickedListener{
            override fun addMealToLog(mealId: Long, newCount: Int) {
                foodLoggingViewModel?.addMealToBasket(mealId, newCount)
            }

            override fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?) {
                // Every add tap is tracked, even when the model is null and nothing is added.
                LoggingTracker.trackLogAddToCartFromListClicked(requireContext(), "Search", "Food")
                recipeSuggestionUiModel?.let {
                    foodLoggingViewModel?.addRecipeToBasket(it)
                }
            }

            override fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel) {
                foodLoggingViewModel?.removeRecipeFromBasket(recipeSuggestionUiModel)
            }
        }
    }

    companion object {
        private const val CHOSEN_MEAL_TYPE = "CHOSEN_MEAL_TYPE"
        private const val SEARCH_ONLY_MODE = "SEARCH_ONLY_MODE"
        /**
         * searchOnlyMode defaults to false, and both values are stored in the arguments bundle
         * under the keys above.
         */
        fun newInstance(chosenMealType: MealType?, searchOnlyMode: Boolean = false) = FoodSearchFragment().apply {
            arguments = bundleOf(CHOSEN_MEAL_TYPE to chosenMealType, SEARCH_ONLY_MODE to searchOnlyMode)
        }
    }
}
