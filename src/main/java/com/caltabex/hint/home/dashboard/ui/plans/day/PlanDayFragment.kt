/*
 * Shows one day's plan as a list. newInstance builds a page from a CalendarDay, and the day's time
 * value travels in the arguments bundle as a Long. onViewCreated gets PlanDayViewModel, stores
 * that date in currentChosenDate and asks for the day's plan inside runIfAuthenticated. It then
 * sets up the RecyclerView with PlanDayItemDecoration and PlanDayAdapter. Three listeners turn
 * header, recipe and workout clicks into view model updates or activity launches, and each reads
 * currentChosenDate when the click happens. Plan and error LiveData are observed with the view
 * lifecycle, and initObservers is called last.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.plans.day.model.CalendarDay
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayHeaderClickListener
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class PlanDayFragment : Fragment() {

    companion object {
        /**
         * newInstance writes the day under this key and onViewCreated reads it back with getLong,
         * so both must keep using it.
         */
        private const val CHOSEN_DATE = "CHOSEN_DATE"
        fun newInstance(calendarDay: CalendarDay): PlanDayFragment {
            val bundle = bundleOf(
                CHOSEN_DATE to calendarDay.time,
            )
            return PlanDayFragment().apply { arguments = bundle }
        }
    }

    /**
     * Logs a screen view on every resume, not only the first, with the host activity's simple
     * class name (null when detached) and this fragment's.
     */
    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
    }

    /**
     * Stays null until onViewCreated assigns it; the listeners below use safe calls but still
     * apply !! to currentChosenDate.
     */
    var viewModel: PlanDayViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plan_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so each day page gets its own view model instance.
        viewModel = ViewModelProvider(this).get(PlanDayViewModel::class.java)
        // Must be set before the fetch below, which dereferences currentChosenDate with !!; a
        // missing argument reads as 0 from getLong.
        viewModel?.currentChosenDate = requireArguments().getLong(CHOSEN_DATE)

        runIfAuthenticated {
            // The fetch receives the chosen date and the block's argument; whether it runs at all
            // is decided by runIfAuthenticated.
            viewModel?.fetchPlanForDay(viewModel?.currentChosenDate!!, it)
        }

        requireView().findViewById<RecyclerView>(R.id.fragment_plan_day_list).apply {
            layoutManager = GridLayoutManager(requireContext(), 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Every position spans both of the grid's two columns, so the list shows
                        // one item per row.
                        return 2
                    }
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.fragment_plan_day_list)
            .addItemDecoration(PlanDayItemDecoration(requireContext()))

        val planDayHeaderClickListener = object : PlanDayHeaderClickListener {
            override fun onViewAllClicked(isExpanded: Boolean, headerName: String) {
                if (viewModel != null) {
                    // The state key is the header name followed by the chosen date in server
                    // format, so expanding a header on one day leaves the same header on other
                    // days unchanged.
                    viewModel?.updateExpandedState(
                        "$headerName${Utils.getDateInServerFormat(viewModel?.currentChosenDate!!)}",
                        isExpanded
                    )
                }
            }

            override fun onAddAllToCartClicked(recipes: List<RecipeSuggestionUiModel>, mealType: MealType) {
                // Each recipe is wrapped with the chosen date (possibly null) and the flag true,
                // and the list goes to LogLandingActivity with the meal type.
                val meals = recipes.map {
                    FoodDetailsCartModel(it, viewModel?.currentChosenDate, true)
                }
                LogLandingActivity.launchActivity(requireContext(), mealType, meals)
            }
        }

        val suggestionDetailsClickedListener = object : SuggestionDetailsClickedListener {
            override fun recipeDetailsClicked(
                recipeSuggestionUiModel: RecipeSuggestionUiModel,
                clickedView: View,
                imageUrl: String,
                foodTitle: String,
                mealType: MealType?
            ) {
                // Nothing launches when the fragment has no activity. The date is passed only when
                // it is set and Utils.isInTheFuture returns false for it; otherwise null is
                // passed.
                activity?.let { activity ->
                    FoodDetailsActivity.launchFoodDetails(
                        activity,
                        FoodDetailsCartModel(
                            recipeSuggestionUiModel,
                            if (viewModel?.currentChosenDate != null && !Utils.isInTheFuture(viewModel?.currentChosenDate!!)) viewModel?.currentChosenDate else null,
                            false
                        ),
                        clickedView,
                        imageUrl,
                        foodTitle,
                        mealType
                    )
                }
            }

            override fun mealDetailsClicked(
                mealId: Long,
                clickedView: View,
                imageUrl: String,
                foodTitle: String
            ) {

            }
        }

        val workoutSelectedListener = object: WorkoutSelectedListener {
            override fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, clickedView: View) {
                // Uses the same date rule as the recipe click, but requireActivity throws instead
                // of skipping when the fragment is detached.
                WorkoutDetailsActivity.launchWorkoutDetails(requireActivity(),
                    workoutsListItem, clickedView, if (viewModel?.currentChosenDate != null && !Utils.isInTheFuture(viewModel?.currentChosenDate!!)) viewModel?.currentChosenDate else null,
                    "Workouts")
            }
        }

        val planDayAdapter = PlanDayAdapter(planDayHeaderClickListener, suggestionDetailsClickedListener, workoutSelectedListener)
        requireView().findViewById<RecyclerView>(R.id.fragment_plan_day_list).adapter = planDayAdapter

        // A null wrapper is ignored; otherwise its items are handed to the adapter's setItem.
        viewModel?.planDayUiModelLiveData?.observe(viewLifecycleOwner) { planDayUiModelWrapper ->
            if (planDayUiModelWrapper != null) {
                planDayAdapter.setItem(planDayUiModelWrapper.planDayUiModel.items)
            }
        }
        // A non-null error code is logged with this class name and shown as a generic short toast;
        // null is ignored.
        viewModel?.planDayErrorLiveData?.observe(viewLifecycleOwner) { errorCode ->
            if (errorCode != null) {
                CommonEventsTracker.logCustomErrorEvent(requireContext(), javaClass.simpleName, errorCode.toString())
                Toast.makeText(
                    requireContext(),
                    R.string.generic_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Called after both observers are registered, with the same view lifecycle owner.
        viewModel?.initObservers(viewLifecycleOwner)

    }
}
