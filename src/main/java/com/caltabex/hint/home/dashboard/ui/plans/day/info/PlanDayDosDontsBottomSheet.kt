/*
 * Shows the dos and don'ts for one plan in a bottom sheet built on the shared plan-day info
 * layout. The plan ID comes from the arguments set by newInstance, and with no ID the sheet closes
 * at once. With an ID, a PlanDayViewModel fetch starts inside runIfAuthenticated with the loader
 * shown. Two LiveData observers then take over: the data one hides the loader and fills a single
 * PlanDayInfoAdapter, and the error one logs, shows a toast and dismisses.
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
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions
import com.caltabex.hint.home.dashboard.ui.plans.day.PlanDayViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlanDayDosDontsBottomSheet : BottomSheetDialogFragment() {

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_plan_day_info_view, container, false)
	}

	override fun onStart() {
		super.onStart()
		// This runs in onStart, when the dialog already exists; design_bottom_sheet is the
		// Material container whose behaviour controls expansion, and if it is not found the
		// defaults stay.
		dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { bView ->
			BottomSheetBehavior.from(bView).apply {
				state = BottomSheetBehavior.STATE_EXPANDED
				// The sheet is neither hideable nor draggable, so it cannot be swiped down; the
				// close icon wired in onViewCreated dismisses it from inside.
				isHideable = false
				isDraggable = false
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().run {
			findViewById<ImageView>(R.id.plan_day_info_close).apply {
				setOnClickListener {
					dismiss()
				}
			}
			findViewById<TextView>(R.id.plan_day_info_title).apply {
				text = resources.getText(R.string.dosanddonts)
			}
			// One adapter is made per view, and every later data emission feeds it through
			// setItem.
			val adapter = PlanDayInfoAdapter()
			findViewById<RecyclerView>(R.id.plan_day_info_list).apply {
				this.adapter = adapter
			}
			// Scoped to this fragment, so the view model outlives configuration changes but is not
			// shared with other fragments.
			val viewModel = ViewModelProvider(this@PlanDayDosDontsBottomSheet).get(PlanDayViewModel::class.java)
			// also returns the ID itself, so this test depends only on the ID being present, and
			// the observers are attached whether or not runIfAuthenticated runs its block.
			if (arguments?.getString(EXTRA_PLAN_ID)
					?.also { planID ->
						with(AccessTokenExtensions) {
							this@PlanDayDosDontsBottomSheet.runIfAuthenticated {
								findViewById<ProgressBar>(R.id.plan_day_info_loading)
									.run {
										visibility = View.VISIBLE
									}
								// it is the value runIfAuthenticated passes to the block; it goes
								// to the fetch together with the plan ID.
								viewModel.fetchDosAndDonts(it, planID)
							}
						}
					} != null) {
				// Observed with the view's lifecycle, so callbacks stop when the view is
				// destroyed; null emissions are ignored and leave the loader showing.
				viewModel.planDayDosDontsInfoLiveData.observe(viewLifecycleOwner) { list ->
					if (list != null) {
						findViewById<ProgressBar>(R.id.plan_day_info_loading)
							.run {
								visibility = View.GONE
							}
						adapter.setItem(list.items)
					}
				}
				viewModel.planDayDosDontsInfoErrorLiveData.observe(viewLifecycleOwner) { error ->
					if (error != null) {
						requireContext().run {
							// The error is logged under this class's simple name before the toast
							// and dismissal.
							CommonEventsTracker.logCustomErrorEvent(this, this@PlanDayDosDontsBottomSheet::class.java.simpleName, error)
							Toast.makeText(this@PlanDayDosDontsBottomSheet.requireContext(), R.string.generic_error, Toast.LENGTH_SHORT)
								.show()
							this@PlanDayDosDontsBottomSheet.dismiss()
						}
					}
				}
			} else {
				dismiss()
			}
		}
	}

	companion object {
		private const val EXTRA_PLAN_ID = "EXTRA_PLAN_ID"

		/**
		 * Use this instead of the constructor: the ID must be in the arguments, which the fragment
		 * keeps across recreation, or onViewCreated dismisses the sheet.
		 */
		fun newInstance(planId: String): PlanDayDosDontsBottomSheet {
			return PlanDayDosDontsBottomSheet()
				.apply {
					arguments = bundleOf(EXTRA_PLAN_ID to planId)
				}
		}
	}
}
