/*
 * Shows one plan's day preview in a bottom sheet. On view creation it sets the view model's chosen
 * date to one day ahead, builds the list, and observes the plan and error LiveData, then asks the
 * view model to fetch the plan by its PLAN_ID argument once an auth token is available. A plan
 * result hides the spinner, stores the plan name and fills the adapter; an error is logged and
 * shown as a toast. The plan name lives in a companion field that onResume sends, with the plan
 * id, in an analytics event.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayHeaderClickListener
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.TimeUnit

class PlanPreviewFragment : BottomSheetDialogFragment() {

    var viewModel: PlanDayViewModel? = null

    override fun onResume() {
        super.onResume()
        // The custom event takes the plan id from the arguments, or an empty string if it is
        // missing, plus whatever value the shared companion planName holds at that moment.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName)
        CommonEventsTracker.logCustomEvent(
            requireContext(), "plan_preview_screen_viewed", mapOf("plan_id" to (arguments?.getString(PLAN_ID) ?: ""), "plan_name" to planName)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_plan_day_preview, container, false)

    /**
     * Opens the sheet fully expanded rather than at peek height; isHideable lets a downward swipe
     * dismiss it. design_bottom_sheet is the Material dialog's sheet container.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val bottomSheet: View? = dialog.findViewById(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                behavior?.isHideable = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(PlanDayViewModel::class.java)
        requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.VISIBLE
        viewModel?.run {
            // Now plus 24 hours in epoch milliseconds; for example, 1,000 becomes 86,401,000. It
            // must be set before any header click, because onViewAllClicked dereferences
            // currentChosenDate with !!.
            var tomorrowDate = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
            currentChosenDate = tomorrowDate
        }
        val planDayRecyclerView: RecyclerView = requireView().findViewById(R.id.fragment_plan_day_list)
        // The grid has two spans, but every position spans both, so each item fills a whole row.
        planDayRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return 2
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.fragment_plan_day_list).addItemDecoration(PlanDayItemDecoration(requireContext()))
        val adapter = PlanDayAdapter(
            getHeaderClickListener(),
            getRecipeSuggestionClickedListener(),
            null
        )
        requireView().findViewById<RecyclerView>(R.id.fragment_plan_day_list).adapter = adapter
        // Bound to viewLifecycleOwner so updates stop with the view; a null value is ignored and
        // leaves the spinner showing.
        viewModel?.planDayUiModelLiveData?.observe(viewLifecycleOwner) {
            it?.run {
                requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.GONE
                planName = this.planDayUiModel.planName
                adapter.setItem(this.planDayUiModel.items)
            }
        }
        viewModel?.initObservers(viewLifecycleOwner)
        // Logs the error's toString under this class name, then hides the spinner so the sheet
        // does not keep loading.
        viewModel?.planDayErrorLiveData?.observe(viewLifecycleOwner) {
            it?.run {
                CommonEventsTracker.logCustomErrorEvent(requireContext(), this@PlanPreviewFragment.javaClass.simpleName, this.toString())
                Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.GONE
            }
        }
        // Runs after both observers are registered, so the view model's result or error has a
        // screen to update.
        fetchData()
        // Reads the LiveData's value at this moment, right after the fetch is started. If no plan
        // model has been posted yet, the name stays empty until the observer above receives it.
        planName = viewModel?.planDayUiModelLiveData?.value?.planDayUiModel?.planName ?: ""
        // The preview's date is fixed to tomorrow, so the date picker container is hidden.
        setUpOptionsMenu()
    }

    /**
     * Both callbacks are empty, so recipe and meal taps do nothing in this preview.
     */
    private fun getRecipeSuggestionClickedListener(): SuggestionDetailsClickedListener {
        return object : SuggestionDetailsClickedListener {
            override fun recipeDetailsClicked(
                recipeSuggestionUiModel: RecipeSuggestionUiModel,
                clickedView: View,
                imageUrl: String,
                foodTitle: String,
                mealType: MealType?
            ) {
            }

            override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {
            }
        }
    }

    private fun getHeaderClickListener(): PlanDayHeaderClickListener {
        return object : PlanDayHeaderClickListener {

            override fun onViewAllClicked(isExpanded: Boolean, headerName: String) {
                // The key joins the header name with the chosen date in server format, so the
                // expanded state is stored per header per date; !! throws if the view model or its
                // date is null.
                viewModel?.updateExpandedState(
                    headerName + Utils.getDateInServerFormat(viewModel?.currentChosenDate!!), isExpanded
                )
            }

            override fun onAddAllToCartClicked(recipes: List<RecipeSuggestionUiModel>, mealType: MealType) {
            }
        }
    }

    private fun fetchData() {
        // requireArguments throws if the fragment has no arguments bundle; newInstance always
        // supplies one. With no PLAN_ID string, no fetch starts and the spinner stays visible.
        runIfAuthenticated { authToken ->
            val planId = requireArguments().getString(PLAN_ID)
            if (planId != null) {
                viewModel?.fetchPlanPreview(planId, authToken)
            }
        }
    }

    private fun setUpOptionsMenu() {
        val datePickerLayout = requireView().findViewById<RelativeLayout>(R.id.fragment_plan_day_date_picker_container)
        datePickerLayout.visibility = View.GONE
    }

    companion object {

        private const val PLAN_ID = "PLAN_ID"

        /**
         * Shared by every instance, not per fragment: each newInstance call overwrites it, and
         * onResume logs the PLAN_ID argument rather than this value.
         */
        private var planId = ""

        /**
         * One value for all instances, written by each plan result and by onViewCreated, and read
         * by onResume.
         */
        private var planName = ""

        /**
         * The id goes into the arguments bundle, which the framework restores when it recreates
         * the fragment, so fetchData can still read it.
         */
        fun newInstance(planId: String): PlanPreviewFragment {
            this.planId = planId
            return PlanPreviewFragment().apply {
                arguments = bundleOf(
                    PLAN_ID to planId
                )
            }
        }
    }

}
