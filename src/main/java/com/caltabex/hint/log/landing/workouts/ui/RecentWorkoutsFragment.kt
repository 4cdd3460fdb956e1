/*
 * Shows the user's recently logged workouts in a list and opens a workout's details when a row is
 * tapped. After the view is created, it gets activity-scoped view models, attaches an adapter and
 * decoration, and registers result and error observers. It then starts the recents fetch on the
 * logging view model. A null or empty result shows the no-results text, and a non-null error
 * closes the host activity.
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

class RecentWorkoutsFragment : Fragment() {

    /**
     * Filled in onViewCreated, so both stay null before then; the instances belong to the activity
     * and are shared with its other fragments.
     */
    private var datePickerViewModel: DatePickerViewModel? = null
    private var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logged_items_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Obtained through activity?.let, so this stays null when no activity is attached. The
        // logging view model below uses requireActivity, which throws in that case instead.
        datePickerViewModel = activity?.let {
            ViewModelProvider(it).get(DatePickerViewModel::class.java)
        }

        workoutsLoggingViewModel = ViewModelProvider(requireActivity()).get(WorkoutsLoggingViewModel::class.java)

        // Built once per view; the date it sends is read from the date picker view model at tap
        // time.
        val workoutSelectedListener = getListener()
        val workoutsAdapter = WorkoutsAdapter(
            workoutSelectedListener
        )

        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view).adapter =
            workoutsAdapter
        // Each inflation creates a new recycler view, so exactly one decoration is added per view
        // instance.
        requireView().findViewById<RecyclerView>(R.id.log_suggestions_recycler_view)
            .addItemDecoration(
                LogSuggestionItemDecoration()
            )

        // Bound to viewLifecycleOwner; on registration LiveData replays its latest value, so a
        // stored error is acted on again when the view is recreated.
        workoutsLoggingViewModel?.recentWorkoutsErrorLiveData?.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.GONE

            // Only a non-null error logs an event under this class's simple name, shows the
            // generic toast and finishes the activity. A null one just hides the progress bar.
            it?.let {
                CommonEventsTracker.logCustomErrorEvent(
                    requireContext(),
                    RecentWorkoutsFragment::class.java.simpleName,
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

        workoutsLoggingViewModel?.recentWorkoutsResponseLiveData?.observe(viewLifecycleOwner) { recentWorkouts ->
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.GONE

            // For example, an empty list shows the no-results text without calling setItems. A
            // list of 5 items is handed to the adapter and the text is hidden. A null list also
            // shows the text.
            recentWorkouts?.let {
                if (recentWorkouts.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                        View.VISIBLE
                } else {
                    workoutsAdapter.setItems(recentWorkouts)
                    requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                        View.GONE
                }
            } ?: run {
                requireView().findViewById<TextView>(R.id.log_suggestions_no_results_found).visibility =
                    View.VISIBLE
            }
        }

        // The progress bar becomes visible just before the fetch and is hidden by whichever
        // observer fires first.
        runIfAuthenticated {
            requireView().findViewById<ProgressBar>(R.id.log_suggestions_progress_bar).visibility =
                View.VISIBLE
            workoutsLoggingViewModel?.fetchRecentWorkouts(it)
        }
    }

    /**
     * Records a recents-page view for the workout meal type each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        LoggingTracker.trackLogViewedRecentsPage(Hint.applicationContext, MealType.MEAL_TYPE_WORKOUT)
    }

    /**
     * The anonymous listener launches workout details from the requiring activity with the tapped
     * item, its view, the possibly null chosen date, and the fixed string "Recents".
     */
    private fun getListener(): WorkoutSelectedListener {

        return object : WorkoutSelectedListener {
            override fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, clickedView: View) {
                WorkoutDetailsActivity.launchWorkoutDetails(
                    requireActivity(),
                    workoutsListItem,
                    clickedView,
                    datePickerViewModel?.chosenDateLiveData?.value,
                    "Recents"
                )
            }
        }
    }
}
