/*
 * Shows a plan's FAQs in a bottom sheet with the same layout, expansion rules and
 * fetch-and-observe flow as the dos and don'ts sheet. The plan ID from newInstance's arguments
 * drives viewModel.fetchFAQs inside runIfAuthenticated with the loader visible, and a missing ID
 * dismisses the sheet. Here, each non-null FAQ emission builds a new PlanDayFAQAdapter over the
 * received items and replaces the list's adapter. An error emission logs, shows a toast and
 * dismisses.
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

class PlanDayFAQBottomSheet : BottomSheetDialogFragment() {

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_plan_day_info_view, container, false)
	}

	override fun onStart() {
		super.onStart()
		// Forces the Material sheet container open in onStart; if the dialog or the container is
		// missing, nothing changes.
		dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { bView ->
			BottomSheetBehavior.from(bView).apply {
				state = BottomSheetBehavior.STATE_EXPANDED
				// Blocking hide and drag keeps the sheet from being swiped away, leaving the close
				// icon to dismiss it.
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
				text = resources.getText(R.string.faqs)
			}
			val viewModel = ViewModelProvider(this@PlanDayFAQBottomSheet).get(PlanDayViewModel::class.java)
			// The condition is true whenever the ID is non-null, since also yields the ID;
			// authentication only decides whether the loader shows and the fetch starts.
			if (arguments?.getString(EXTRA_PLAN_ID)
					?.also { planID ->
						with(AccessTokenExtensions) {
							this@PlanDayFAQBottomSheet.runIfAuthenticated {
								findViewById<ProgressBar>(R.id.plan_day_info_loading)
									.run {
										visibility = View.VISIBLE
									}
								viewModel.fetchFAQs(it, planID)
							}
						}
					} != null) {
				// Only a non-null list hides the loader; a null emission leaves the spinner
				// showing.
				viewModel.planDayFAQLiveData.observe(viewLifecycleOwner) { list ->
					if (list != null) {
						findViewById<ProgressBar>(R.id.plan_day_info_loading)
							.run {
								visibility = View.GONE
							}
						// A fresh adapter is made per emission, because PlanDayFAQAdapter takes
						// its items in the constructor and has no way to update them.
						val adapter = PlanDayFAQAdapter(list.items)
						findViewById<RecyclerView>(R.id.plan_day_info_list).apply {
							this.adapter = adapter
						}
					}
				}
				// Any non-null error ends the sheet: it is logged under this class's name, shown
				// as a generic toast, and then the sheet is dismissed.
				viewModel.planDayFAQErrorLiveData.observe(viewLifecycleOwner) { error ->
					if (error != null) {
						requireContext().run {
							CommonEventsTracker.logCustomErrorEvent(this, this@PlanDayFAQBottomSheet::class.java.simpleName, error)
							Toast.makeText(this@PlanDayFAQBottomSheet.requireContext(), R.string.generic_error, Toast.LENGTH_SHORT)
								.show()
							this@PlanDayFAQBottomSheet.dismiss()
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
		 * Builds the sheet with the plan ID in its arguments, which survive fragment recreation;
		 * without the ID, onViewCreated dismisses the sheet at once.
		 */
		fun newInstance(planId: String): PlanDayFAQBottomSheet {
			return PlanDayFAQBottomSheet()
				.apply {
					arguments = bundleOf(EXTRA_PLAN_ID to planId)
				}
		}
	}
}
