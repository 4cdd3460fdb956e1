/*
 * Asks the user whether they want to give feedback. "No" closes the sheet and opens
 * SurveyActivity, and "yes" closes it and shows the store review sheet. Each time the sheet starts
 * it calls SurveyConditionsValidationManager.freezeSeekSurvey and turns off hiding by drag, and
 * each resume logs a screen view.
 */
package com.caltabex.hint.questionnaire.survey.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager
import com.caltabex.hint.questionnaire.survey.ui.SurveyActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SeekSurveyIntroFragment : BottomSheetDialogFragment() {

	override fun onResume() {
		super.onResume()
		CommonEventsTracker.logScreenViewEvent(
			requireContext(),
			activity?.javaClass?.simpleName,
			this.javaClass.simpleName
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_seek_survey_intro, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().findViewById<TextView>(R.id.fragment_seek_survey_initial_no).setOnClickListener {
			dismiss()
			SurveyActivity.launchActivity(requireContext())
		}

		requireView().findViewById<TextView>(R.id.fragment_seek_survey_initial_yes).setOnClickListener {
			dismiss()
			val playstoreReviewFragment = SeekSurveyPlaystoreFragment()
			// The review sheet is shown through the parent fragment's manager so that it outlives
			// this sheet, which is being dismissed; requireParentFragment throws when there is no
			// parent fragment.
			playstoreReviewFragment.show(requireParentFragment().childFragmentManager, null)
		}
	}

	override fun onStart() {
		super.onStart()
		// This runs on every start, including when the sheet comes back from the background.
		SurveyConditionsValidationManager.freezeSeekSurvey()
		val dialog = dialog
		dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
			val behavior = BottomSheetBehavior.from(it)
			// With hiding turned off, dragging the sheet down cannot hide it.
			behavior.isHideable = false
		}
	}
}
