/*
 * Shows a bottom sheet after the survey that cannot be swiped away and closes itself three seconds
 * after its view is created. A screen view is logged on each resume. A listener passed to
 * setOnDismissListener is attached to the dialog in onStart, so it has to be set before the sheet
 * starts, and the timed close also calls it directly.
 */
package com.caltabex.hint.questionnaire.survey.ui.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SeekSurveyCompletedFragment : BottomSheetDialogFragment() {

	private var dismissListener: DialogInterface.OnDismissListener? = null

	override fun onResume() {
		super.onResume()
		CommonEventsTracker.logScreenViewEvent(
			requireContext(),
			activity?.javaClass?.simpleName, this.javaClass.simpleName
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_seek_survey_done, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().findViewById<TextView>(R.id.fragment_playstore_seek_survey_complete_hint).postDelayed(
			{
				// The timer may fire after the fragment was already removed, so the listener call
				// and dismiss are skipped then.
				if (isAdded) {
					dismissListener?.onDismiss(dialog)
					dismiss()
				}
			}, 3000
		)
	}

	override fun onStart() {
		super.onStart()
		val dialog = dialog
		dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
			val behavior = BottomSheetBehavior.from(it)
			// With hiding turned off, dragging the sheet down cannot hide it.
			behavior.isHideable = false
		}
		// A null listener leaves the dialog with no dismiss listener.
		dialog?.setOnDismissListener(dismissListener)
	}

	fun setOnDismissListener(dismissListener: DialogInterface.OnDismissListener) {
		this.dismissListener = dismissListener
	}
}
