/*
 * Shows a search field with a debounced, paged list of ingredient suggestions and passes any
 * ingredient the user adds through a picker dialog to the host activity. Each edit cancels and
 * re-posts searchRunnable on the search field, so a search runs 300 ms after the last change. The
 * search resets the page to 1 and calls fetchSearchResults, which hands the query and an access
 * token to the view model. Scrolling near the end of the list raises the page and fetches again,
 * and the response observer replaces the list on page 1 or appends to it on later pages. The page
 * number, the in-progress flag and the last response live in an activity-scoped view model, and
 * the host activity must implement OnIngredientChangedListener.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.SafeLet.Companion.safeLet
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeActivity
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.snackbar.Snackbar

class IngredientsSearchFragment : Fragment() {

    /**
     * Obtained from the activity's ViewModelProvider in onViewCreated, so it outlives this
     * fragment's view; onDestroyView clears its search data for that reason.
     */
    private var ingredientSearchViewModel: IngredientSearchViewModel? = null
    /**
     * The host activity itself, set in onAttach; it receives each ingredient confirmed in the
     * picker.
     */
    private var ingredientChangedListener: OnIngredientChangedListener? = null

    /**
     * One shared instance, so removeCallbacks on the search field can cancel a pending search
     * before a new one is posted; this is what debounces typing.
     */
    private val searchRunnable = Runnable {
        // A search posted before the view was destroyed finds no view and does nothing.
        if (view == null) return@Runnable
        // Page 1 tells the response observer to replace the list instead of appending to it.
        ingredientSearchViewModel?.currentPageNumber = 1
        fetchSearchResults()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement the listener fails at once with a
        // ClassCastException, not later on the first added ingredient.
        if (context is OnIngredientChangedListener) {
            ingredientChangedListener = context
        } else {
            throw ClassCastException("$context must implement OnIngredientCompositionAddedListener")
        }
    }

    companion object {
        private const val ARG_SUPPORTED_UNITS = "supported_units"

        /**
         * The units are copied into an ArrayList because Bundle stores string lists only as
         * ArrayList; the click handler later reads them back under ARG_SUPPORTED_UNITS.
         */
        fun newInstance(supportedUnits: List<String>): IngredientsSearchFragment {
            return IngredientsSearchFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(ARG_SUPPORTED_UNITS, ArrayList(supportedUnits))
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i("IngredientSearchFragment", "onCreateView called")
        return inflater.inflate(R.layout.fragment_ingredients_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("IngredientSearchFragment", "onViewCreated called")
        CommonEventsTracker.logCustomEvent(requireContext(), "ingredient_search_screen_viewed")

        // get view model
        ingredientSearchViewModel = ViewModelProvider(requireActivity()).get(IngredientSearchViewModel::class.java)

        // set recyclerview adapter
        val suggestionsItemClickedListener = getSuggestionsClickListener()
        // This adapter is captured by the response observer and the scroll listener below, which
        // read its currentList and itemCount.
        val adapter = IngredientsAdapter(suggestionsItemClickedListener)
        requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).addItemDecoration(LogSuggestionItemDecoration())

        // The back button shows the activity's app bar again and pops this fragment off the back
        // stack.
        view.findViewById<ImageView>(R.id.fragment_ingredient_search_back_button)?.setOnClickListener {
            // show activity's app bar
            activity?.findViewById<View>(R.id.activity_create_recipe_app_bar)?.visibility = View.VISIBLE
            activity?.supportFragmentManager?.popBackStack()
        }

        // A null response is ignored; null items and null id, name or food group fields become
        // empty strings, so the adapter never receives nulls.
        ingredientSearchViewModel?.getSearchResponseLiveData?.observe(viewLifecycleOwner) { response ->
            response?.let {
                // map response items to ui models
                val ingredients = response.items?.map { ingredient ->
                    IngredientSuggestionUiModel(
                        ingredient?.id ?: "",
                        ingredient?.name ?: "",
                        ingredient?.foodGroup ?: ""
                    )
                } ?: emptyList()

                // update search result count
                val totalCount = response.metadata.total ?: 0
                // A null or non-positive total hides the count; for example, total 12 shows the
                // formatted count string and total 0 hides it.
                if (totalCount > 0) {
                    requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).text = (getString(R.string.search_results_count, response.metadata.total ?: 0))
                    requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).text = "0"
                    requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).visibility = View.GONE
                }

                // check if new data is different from current data
                if (ingredients.hashCode() == adapter.currentList.hashCode()) {
                    // A result list with the same hash as the current list leaves the list
                    // unchanged; the count above is still this reply's.
                    return@observe
                }

                // When the page is above 1, the new items are appended to what is shown: page 2
                // bringing 20 items after 20 already listed gives 40 rows. A page of 1, or 0 when
                // there is no view model, starts from an empty list.
                val items = if ((ingredientSearchViewModel?.currentPageNumber ?: 0) > 1) ArrayList(adapter.currentList) else ArrayList()
                items.addAll(ingredients)
                adapter.setItems(items)
                // Only a fresh first page jumps back to the top; appended pages keep the user's
                // scroll position.
                if (ingredientSearchViewModel?.currentPageNumber == 1) {
                    requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).scrollToPosition(0)
                }
            }
        }

        // Errors are only logged; the list and count keep showing the last successful result.
        ingredientSearchViewModel?.getSearchResponseErrorLiveData?.observe(viewLifecycleOwner) { error ->
            if (error != null) Log.e("IngredientSearchFragment", "Error: $error")
        }

        // set up search fetching
        val searchEditText = requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button)
        // An empty field clears the results at once, with no delay; typing "egg" quickly cancels
        // two pending posts and runs a single search 300 ms after the last letter.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.fragment_ingredient_search_clear).visibility = View.GONE
                    ingredientSearchViewModel?.clearSearchData()
                    (requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).adapter as? IngredientsAdapter)?.setItems(emptyList())
                } else {
                    requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.fragment_ingredient_search_clear).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).removeCallbacks(searchRunnable)
                    requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).postDelayed(searchRunnable, 300)
                }
            }

            // Only afterTextChanged is used, so the other two TextWatcher callbacks are left
            // empty.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // focus on search edit text and open keyboard
        requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        if (imm.isAcceptingText) imm.showSoftInput(requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button), InputMethodManager.SHOW_IMPLICIT)

        // set recycler view listener to handle scroll to load more data
        requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Requests the next page when the last visible row is within five of the end and fewer
            // rows are shown than the last response's total. Example: 20 rows, total 45, last
            // visible index 15 is at least 15, so the page becomes 2 and a fetch starts.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // check if search operation is still running
                if (ingredientSearchViewModel?.searchInProgress == true) return

                // get current position of visible items in recycler view
                val layoutManager = requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).layoutManager as LinearLayoutManager
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 5) {
                    // With no stored response or a null total, the limit is 0, so no further page
                    // is requested.
                    if (adapter.itemCount < (ingredientSearchViewModel?.getSearchResponseLiveData?.value?.metadata?.total ?: 0)) {
                        ingredientSearchViewModel?.currentPageNumber = (ingredientSearchViewModel?.currentPageNumber ?: 0) + 1
                        fetchSearchResults()
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The keyboard is hidden only when the user starts dragging, not on scrolls made
                // by code or by flinging.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // close keyboard when user scrolls recycler view
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
                    if (imm.isAcceptingText) imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).windowToken, 0)
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // set up clear search query button
        requireView().findViewById<ImageView>(R.id.fragment_ingredient_search_clear).setOnClickListener {
            // clear search edit text and close keyboard
            requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).setText(null)
            // Setting the text to null already fires afterTextChanged with an empty value, which
            // clears the count, the view model data and the list; the steps below repeat that
            // clearing and also scroll to the top.
            requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).requestFocus()
            val imm = activity?.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as? InputMethodManager ?: return@setOnClickListener
            if (imm.isAcceptingText) imm.hideSoftInputFromWindow(
                requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).windowToken,
                0
            )

            // remove previous search results and clear all search data
            requireView().findViewById<TextView>(R.id.fragment_ingredient_search_results_count).visibility = View.GONE
            ingredientSearchViewModel?.clearSearchData()
            (requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).adapter as? IngredientsAdapter)?.setItems(emptyList())
            requireView().findViewById<RecyclerView>(R.id.fragment_ingredient_search_results_recyclerview).scrollToPosition(0)

            // re-schedule the search
            requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).removeCallbacks(searchRunnable)
            // With the field now empty, the posted search reaches fetchSearchResults, which only
            // clears the view model data again.
            requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).postDelayed(searchRunnable, 300)
        }
    }

    /**
     * Reads the field's current text; an empty query clears the view model data and sends no
     * request.
     */
    private fun fetchSearchResults() {
        val searchQuery = requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).text?.toString()
        if (searchQuery.isNullOrEmpty()) {
            ingredientSearchViewModel?.clearSearchData()
            return
        }
        // The text is read again inside the authenticated callback, so the phrase that is sent and
        // logged is whatever the field holds when the token arrives.
        runIfAuthenticated { token ->
            safeLet(requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).text?.toString(), token) { searchPhrase, token ->
                CommonEventsTracker.logCustomEvent(
                    requireContext(),
                    "ingredient_searched",
                    mapOf(TrackingEventParamKey.SEARCH_QUERY.value to searchPhrase)
                )
                // The response arrives through getSearchResponseLiveData, whose observer in
                // onViewCreated updates the list using the page number set before this call.
                ingredientSearchViewModel?.getSearchResults(
                    token,
                    searchPhrase
                )
            } ?: run {
                // Reached when safeLet yields null, which leaves the view model without stale
                // results.
                ingredientSearchViewModel?.clearSearchData()
            }
        }
    }

    /**
     * A tap opens the ingredient picker with the supported units from the arguments; a confirmed
     * ingredient is forwarded to the host listener and the picker is dismissed.
     */
    private fun getSuggestionsClickListener() : IngredientSuggestionClickedListener {
        return object: IngredientSuggestionClickedListener {
            override fun ingredientClicked(ingredient: IngredientSuggestionUiModel) {
                Log.i("IngredientSearchFragment", "Ingredient clicked: ${ingredient.name}")
                // An empty unit list does nothing, and only a missing argument shows the generic
                // error snackbar.
                arguments?.getStringArrayList(ARG_SUPPORTED_UNITS)?.let { supportedUnits ->
                    if (supportedUnits.isNotEmpty()) {
                        // Create and show the ingredient picker fragment
                        val ingredientPickerFragment = IngredientPickerFragment.launchAddFlow(requireContext() , ingredient, supportedUnits)
                        ingredientPickerFragment.setOnItemAddedListener {
                            Log.i("IngredientSearchFragment", "Ingredient selected: ${it.ingredientID}")
                            ingredientChangedListener?.onIngredientAdded(it)
                            ingredientPickerFragment.dismiss() // Dismiss after selection
                        }
                        ingredientPickerFragment.setOnDismissedListener {
                            Log.i("IngredientSearchFragment", "Ingredient picker dismissed")
                        }
                        // The picker is shown on the activity's fragment manager, not on this
                        // fragment's child manager.
                        ingredientPickerFragment.show(requireActivity().supportFragmentManager, "IngredientPickerFragment")
                    }
                } ?: run {
                    Log.e("IngredientSearchFragment", "No supported units found")
                    Snackbar.make(requireView(), getString(R.string.generic_error), Snackbar.LENGTH_SHORT).show()
                    // Returns from ingredientClicked, since nothing more can be done without
                    // units.
                    return
                }
            }
        }
    }

    /**
     * These steps run before super.onDestroyView, while requireView still returns the view that
     * the keyboard token is taken from.
     */
    override fun onDestroyView() {
        // The view model is activity-scoped, so it is cleared here; otherwise the old results
        // would come back when the search screen reopens.
        ingredientSearchViewModel?.clearSearchData()
        // Hide keyboard
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.fragment_ingredient_search_button).windowToken, 0)

        // Show activity's app bar
        activity?.findViewById<View>(R.id.activity_create_recipe_app_bar)?.visibility = View.VISIBLE

        // clear recipe name focus from activity
        (activity as? CreateRecipeActivity)?.clearRecipeNameFocus()

        super.onDestroyView()
    }
}
