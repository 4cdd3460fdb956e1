/*
 * Asks the user to review the app on the Play Store. "Yes" opens the app's store listing and then
 * closes the sheet, and "no" only closes the sheet. The listing is first requested through the
 * market scheme, which a store app handles, and a web address for the same listing is used when no
 * app can handle that scheme. Each resume logs a screen view, and on start the sheet is set so it
 * cannot be swiped away.
 */
package com.caltabex.hint.questionnaire.survey.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SeekSurveyPlaystoreFragment : BottomSheetDialogFragment() {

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
		return inflater.inflate(R.layout.fragment_seek_survey_playstore, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().findViewById<TextView>(R.id.fragment_playstore_seek_survey_no).setOnClickListener {
			dismiss()
		}
		requireView().findViewById<TextView>(R.id.fragment_playstore_seek_survey_yes).setOnClickListener {
			requestForPlaystoreReview()
			dismiss()
		}
	}

	private fun requestForPlaystoreReview() {

		// The listing is chosen by this app's own package name, so the user lands on this app's
		// page.
		val uri = Uri.parse("market://details?id=" + requireContext().packageName)
		val goToMarket = Intent(Intent.ACTION_VIEW, uri)
		// Open the store in its own task without keeping it in the history stack.
		goToMarket.addFlags(
			Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK
		)
		// When no installed app handles the market scheme, startActivity throws
		// ActivityNotFoundException and the same listing is opened through its web address
		// instead.
		try {
			startActivity(goToMarket)
		} catch (e: ActivityNotFoundException) {
			startActivity(
				Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + requireContext().packageName)
				)
			)
		}
	}

	override fun onStart() {
		super.onStart()
		val dialog = dialog
		dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
			val behavior = BottomSheetBehavior.from(it)
			// With hiding turned off, dragging the sheet down cannot hide it.
			behavior.isHideable = false
		}
	}
}
