/*
 * Shows a searchable list of workouts for one catalog type, with the data taken from a view model
 * that is shared across the activity. onCreateView wires up the list, the search box and the
 * empty-state text. onViewCreated reads the catalog type from the arguments and observes the error
 * and catalog-map LiveData. It then starts the fetch inside runIfAuthenticated. Typing filters the
 * adapter and toggles the empty-state text, and tapping a row opens the workout details with the
 * date chosen in the shared date picker.
 */
package com.caltabex.hint.log.landing.workouts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutsCatalogAdapter
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration

class WorkoutsCatalogFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var noResultsTextView: TextView

    private lateinit var workoutsAdapter: WorkoutsCatalogAdapter

    /**
     * Both view models are obtained from requireActivity(), so fragments of the same activity
     * share them, and their data outlives this fragment's view.
     */
    private var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_logged_items_list, container, false)
        recyclerView = view.findViewById(R.id.log_suggestions_recycler_view)
        recyclerView.isVerticalScrollBarEnabled = true
        recyclerView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        searchView = view.findViewById(R.id.log_suggestions_search_view)
        searchView.visibility = View.VISIBLE
        noResultsTextView = view.findViewById(R.id.log_suggestions_no_results_found)

        workoutsAdapter = WorkoutsCatalogAdapter(getListener())

        recyclerView.adapter = workoutsAdapter
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the default handling, because filtering already
            // happens on every text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null text becomes an empty query, so clearing the box still reaches the
                // adapter's filter.
                val query = newText.orEmpty()
                workoutsAdapter.filter(query)
                // itemCount is read right after filtering, so the empty-state text follows the
                // filtered size; for example, zero matches makes it visible.
                toggleNoResultsView(workoutsAdapter.itemCount)
                return true
            }
        })

        return view
    }

    private fun toggleNoResultsView(itemCount: Int) {
        noResultsTextView.visibility = if (itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the arguments lack a catalog type, so the fragment must be created
        // through newInstance.
        val catalogType = arguments?.getSerializable(ARG_CATALOG_TYPE) as WorkoutCatalogType

        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)

        workoutsLoggingViewModel = ViewModelProvider(requireActivity()).get(WorkoutsLoggingViewModel::class.java)

        recyclerView.addItemDecoration(LogSuggestionItemDecoration())

        // Touching the list drops search focus, and returning false lets the list still handle
        // scrolling and clicks.
        recyclerView.setOnTouchListener { _, _ ->
            searchView.clearFocus()
            return@setOnTouchListener false
        }

        // The progress bar is hidden on every emission, but only a non-null message is logged,
        // shown as a toast, and finishes the host activity.
        workoutsLoggingViewModel?.workoutsCatalogErrorLiveData?.observe(
            viewLifecycleOwner,
            Observer { errorMessage ->
                requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                    View.GONE
                if (errorMessage != null) {
                    CommonEventsTracker.logCustomErrorEvent(
                        requireContext(),
                        javaClass.simpleName,
                        errorMessage
                    )
                    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            }
        )

        // The map is keyed by catalog type, and a null map or an empty map both show the
        // empty-state text.
        workoutsLoggingViewModel?.workoutsCatalogMapLiveData?.observe(
            viewLifecycleOwner,
            Observer { workoutsMap ->
                requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                    View.GONE
                workoutsMap?.let {
                    if (it.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                            View.VISIBLE
                        return@Observer
                    }

                    val catalogType = arguments?.getSerializable(
                        ARG_CATALOG_TYPE
                    ) as WorkoutCatalogType
                    // If the map has no entry for this type, the adapter keeps its previous
                    // catalog while the empty-state text is still hidden.
                    val workoutsCatalog = it.get(catalogType)

                    workoutsCatalog?.let {
                        workoutsAdapter.setCatalog(workoutsCatalog)
                    }

                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                        View.GONE
                } ?: requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).also {
                    it.visibility = View.VISIBLE
                }
            }
        )

        // The progress bar is shown before the fetch, and the observers above hide it again on a
        // result or an error.
        runIfAuthenticated {
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.VISIBLE
            workoutsLoggingViewModel?.fetchWorkoutsCatalog(it, catalogType)
        }
    }

    override fun onResume() {
        super.onResume()
        // This is tracked on every resume, including when the user returns from the details
        // screen.
        LoggingTracker.trackViewAllWorkoutsClicked(Hint.applicationContext)
    }

    private fun getListener() = object : WorkoutSelectedListener {
        override fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, clickedView: View) {
            // The catalog type is read again at click time, and its toString() is passed as the
            // last argument, after the fixed "All" and null.
            val catalogType = arguments?.getSerializable(
                ARG_CATALOG_TYPE
            ) as WorkoutCatalogType
            // This is null if the date picker has not emitted a date yet, and it is passed on
            // unchanged.
            val currentDate = datePickerViewModel?.chosenDateLiveData?.value
            WorkoutDetailsActivity.launchWorkoutDetails(
                requireActivity(),
                workoutsListItem,
                clickedView,
                currentDate,
                "All",
                null,
                catalogType.toString()
            )
        }
    }

    companion object {

        private const val ARG_CATALOG_TYPE = "catalog_type"

        fun newInstance(catalogType: WorkoutCatalogType): WorkoutsCatalogFragment {
            val fragment = WorkoutsCatalogFragment()
            val bundle = Bundle()
            // The type is stored as a Serializable under ARG_CATALOG_TYPE, and the readers above
            // cast it back.
            bundle.putSerializable(ARG_CATALOG_TYPE, catalogType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
