/*
 * Shows an introductory bottom sheet for recipe creation and logs a screen view each time it
 * resumes. Tapping the get-started button dismisses it. On start, the sheet is forced fully open
 * at the screen's height and can't be dragged or hidden by swiping. Display setup therefore
 * happens in onStart, once the dialog and its sheet view exist, rather than when the view is
 * created.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CreateRecipeIntroFragment : BottomSheetDialogFragment() {

    override fun onResume() {
        super.onResume()
        // The event carries the host activity's class name and this fragment's class name.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_recipe_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.create_recipe_intro_get_started_button).setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        //Setting bottom sheet expanded on start
        (dialog)?.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            // Expanded, non-hideable and non-draggable together keep the sheet fully open, with no
            // swipe-down to close it.
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior?.isHideable = false
            bottomSheetBehavior?.isDraggable = false

             //Setting the sheet to full screen height on start
            val layoutParams = bottomSheet.layoutParams
            // The display's pixel height becomes the sheet height, so it fills the screen instead
            // of wrapping its content. The cast requires the fragment's context to be an Activity.
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            layoutParams.height = displayMetrics.heightPixels
            bottomSheet.layoutParams = layoutParams
        }
    }
}
