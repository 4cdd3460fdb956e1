/*
 * Presents the no-connection layout as a bottom sheet dialog that logs a screen-view event each
 * time it resumes and dismisses itself when its OK view is tapped.
 */
package com.caltabex.hint.common.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class NoConnectionFragment : BottomSheetDialogFragment() {
    override fun onResume() {
        super.onResume()
        // Reports the host activity's class name together with this fragment's class name as the
        // screen.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_no_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.fragment_no_connection_ok).setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog's bottom sheet hideable so it can be dragged down out of view; nothing
        // happens if the dialog or the sheet view is absent.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.apply {
            BottomSheetBehavior.from(this)?.apply {
                isHideable = true
            }
        }
    }
}
