/*
 * Shows the user's favorite workouts in a list and opens a workout's details when a row is tapped.
 * Once the view exists, it takes two activity-scoped view models and wires an adapter and an item
 * decoration into the recycler view. It then registers observers for the favorites result and
 * error, and asks the logging view model to fetch. The progress bar is shown just before the fetch
 * and hidden by whichever observer fires.
 */
package com.caltabex.hint.log.landing.workouts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutsAdapter
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration

class FavoriteWorkoutsFragment : Fragment() {

    /**
     * Both view models come from the activity's ViewModelProvider in onViewCreated, so they are
     * null until then and are shared with any other fragment of the same activity.
     */
    private var datePickerViewModel: DatePickerViewModel? = null
    private var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logged_items_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)
        workoutsLoggingViewModel = ViewModelProvider(requireActivity()).get(WorkoutsLoggingViewModel::class.java)

        // The listener is built once per view and held by the adapter; it reads the chosen date
        // only when a row is tapped, not here.
        val workoutSelectedListener = getListener()
        val workoutsAdapter = WorkoutsAdapter(
            workoutSelectedListener
        )

        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).adapter =
            workoutsAdapter
        // The decoration is added to the recycler view of a freshly inflated layout, so
        // decorations do not pile up when the view is recreated.
        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view)
            .addItemDecoration(
                LogSuggestionItemDecoration()
            )

        // Observers use viewLifecycleOwner, so they stop with the view, and LiveData hands each
        // one the latest stored value as soon as it is registered.
        workoutsLoggingViewModel?.favoriteWorkoutsErrorLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.GONE

            // A null error only hides the progress bar. A non-null one logs a custom error event
            // tagged with this class's simple name, shows a generic toast and finishes the host
            // activity if one is attached.
            if (it != null) {
                CommonEventsTracker.logCustomErrorEvent(
                    requireContext(),
                    FavoriteWorkoutsFragment::class.java.simpleName,
                    it
                )
                Toast.makeText(
                    requireContext(),
                    R.string.generic_error,
                    Toast.LENGTH_SHORT
                ).show()
                activity?.finish()
            }
        }

        workoutsLoggingViewModel?.favoriteWorkoutsResponseLiveData?.observe(viewLifecycleOwner) { favoriteWorkouts ->
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.GONE

            // Null and empty lists both show the no-results text. For example, an empty list
            // leaves the adapter untouched, while a list of 3 items goes to setItems and hides the
            // text.
            favoriteWorkouts?.let {
                if (favoriteWorkouts.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                        View.VISIBLE
                } else {
                    workoutsAdapter.setItems(favoriteWorkouts)
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                        View.GONE
                }
            } ?: run {
                requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                    View.VISIBLE
            }
        }

        // The block passes the value it receives from runIfAuthenticated to the fetch.
        runIfAuthenticated {
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.VISIBLE
            workoutsLoggingViewModel?.fetchFavoriteWorkouts(it)
        }
    }

    /**
     * Tracks a favorites-page view for the workout meal type on every resume, not only the first.
     * It uses the application context, so it does not need the fragment's own context.
     */
    override fun onResume() {
        super.onResume()
        LoggingTracker.trackLogViewedFavoritesPage(Hint.applicationContext, MealType.MEAL_TYPE_WORKOUT)
    }

    /**
     * Returns an anonymous listener that opens workout details with the tapped item and its view.
     * It also passes the date from the shared date picker view model, which may be null, and the
     * fixed string "Favorites".
     */
    private fun getListener(): WorkoutSelectedListener {

        return object : WorkoutSelectedListener {
            override fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, clickedView: View) {
                WorkoutDetailsActivity.launchWorkoutDetails(
                    requireActivity(),
                    workoutsListItem,
                    clickedView,
                    datePickerViewModel?.chosenDateLiveData?.value,
                    "Favorites"
                )
            }

        }
    }
}
