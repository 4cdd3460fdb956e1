/*
 * A bottom sheet that loads and lists a plan's tips for the plan id passed to newInstance. onStart
 * pins the sheet fully expanded, and onViewCreated builds the list and asks PlanDayViewModel for
 * the tips. The view model's two LiveData streams then either fill the adapter or report an error
 * and close the sheet.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.plans.day.PlanDayViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlanDayTipsBottomSheet : BottomSheetDialogFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_plan_day_info_view, container, false)
  }

  override fun onStart() {
    super.onStart()
    // With the sheet expanded, not hideable and not draggable, it can't be swiped away, and the
    // close icon dismisses it.
    dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
      BottomSheetBehavior.from(it)?.apply {
        state = BottomSheetBehavior.STATE_EXPANDED
        isHideable = false
        isDraggable = false
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<ImageView>(R.id.plan_day_info_close).setOnClickListener {
      dismiss()
    }
    requireView().findViewById<TextView>(R.id.plan_day_info_title)
      .text = getText(R.string.tips)
    val adapter = PlanDayInfoAdapter()
    requireView().findViewById<RecyclerView>(
      R.id.plan_day_info_list
    ).adapter = adapter

    // Scoped to this fragment, so this sheet gets its own view model instance.
    val viewModel = ViewModelProvider(this)
      .get(PlanDayViewModel::class.java)

    // Without a plan id nothing can be fetched, so the sheet closes at once.
    val planId = arguments?.getString(EXTRA_PLAN_ID) ?: return dismiss()

    runIfAuthenticated {
      val loading = requireView().findViewById<ProgressBar>(R.id.plan_day_info_loading)
      loading.isVisible = true
      viewModel.fetchTips(it, planId)

      // Observing after fetchTips still receives a result set in between, because LiveData hands
      // its latest value to a new observer. Null values are ignored.
      viewModel.planDayTipsInfoLiveData.observe(viewLifecycleOwner) {
        if (it != null) {
          loading.isVisible = false
          adapter.setItem(it.items)
        }
      }
      // On error the event is logged under this class's name, a generic message is shown and the
      // sheet closes.
      viewModel.planDayTipsInfoErrorLiveData.observe(viewLifecycleOwner) {
        if (it != null) {
          CommonEventsTracker.logCustomErrorEvent(requireContext(), javaClass.simpleName, it)
          Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
          dismiss()
        }
      }
    }
  }

  companion object {
    private const val EXTRA_PLAN_ID = "EXTRA_PLAN_ID"
    fun newInstance(planId: String): PlanDayTipsBottomSheet {
      return PlanDayTipsBottomSheet().apply {
        arguments = bundleOf(Pair(EXTRA_PLAN_ID, planId))
      }
    }
  }
}
