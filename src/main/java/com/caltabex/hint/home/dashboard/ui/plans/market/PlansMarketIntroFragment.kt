/*
 * Shows a bottom-sheet intro that the get-started button dismisses. In onStart it forces the sheet
 * to open fully at the height of the whole display. It is also set so the user cannot drag or
 * swipe it away.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlansMarketIntroFragment : BottomSheetDialogFragment() {

    override fun onResume() {
        super.onResume()

        CommonEventsTracker.logScreenViewEvent(
            requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_plans_market_place_intro,
            container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<TextView>(R.id.fragment_plans_intro_get_started_button).setOnClickListener {

            this.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {

            // design_bottom_sheet is the Material container that holds the sheet content. If it is
            // absent, the sheet keeps its default size and behaviour.
            val view = dialog.findViewById<View>(R.id.design_bottom_sheet)

            if (view != null) {

                val behaviour: BottomSheetBehavior<*> = BottomSheetBehavior.from<View>(view)
                // With hiding and dragging turned off, the only way to close the sheet is the
                // button's dismiss() or the dialog's own cancel paths.
                behaviour?.state = BottomSheetBehavior.STATE_EXPANDED
                behaviour?.isHideable = false
                behaviour?.isDraggable = false

                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                val displayMetrics = DisplayMetrics()
                // The display height is read into displayMetrics, and the let block returns its
                // heightPixels.
                val screenHeight =
                    (getContext() as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics).let {
                        displayMetrics.heightPixels
                    }
                // Setting the container to the full display height makes the expanded sheet cover
                // the screen.
                layoutParams.height = screenHeight

                view.layoutParams = layoutParams
            }
        }
    }
}
