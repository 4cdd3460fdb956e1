/*
 * Shows a full-height bottom sheet that tells the user their plan starts today and lets them pick
 * a different start date. launchPicker puts the plan id into the fragment's arguments. Choosing a
 * date in the MaterialDatePicker rewrites the start-date text, disables the get-started button and
 * asks the activity-scoped PlansMarketPlaceViewModel to update the start date through
 * runIfAuthenticated. The callback passed to that update re-enables the button. A listener set
 * with setOnDismissListener runs whenever onDismiss is reached.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.TimeZone

class PlansSubscribedIntroFragment : BottomSheetDialogFragment() {
    companion object {
        private const val PLAN_ID = "PLAN_ID"

        fun launchPicker(
            context: Context,
            planId: String,
        ): PlansSubscribedIntroFragment {
            val args =
                bundleOf(
                    PLAN_ID to planId,
                )
            val frag = PlansSubscribedIntroFragment()
            // The intro is marked as shown as soon as the fragment is built, before it is
            // displayed, so a caller that builds it but never shows it still sets the flag.
            Preferences.setPlanStartIntroShown(context, true)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Set only through setOnDismissListener and kept outside the arguments bundle; while null,
     * dismissing runs nothing extra.
     */
    private var onDismissedListener: (() -> Unit)? = null

    override fun onResume() {
        super.onResume()
        // The host activity's class name can be null if the fragment is detached, since it is read
        // through a nullable activity.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_plans_subscribed_intro, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // This button only closes the sheet; a new start date is sent from the picker path below,
        // not here.
        val close = requireView().findViewById<TextView>(R.id.fragment_plans_intro_get_started_button)
        close.setOnClickListener {
            dismiss()
        }

        val startDate = requireView().findViewById<TextView>(R.id.plan_picker_start_date)
        // Defaults the shown start to today's date, taken from the current time.
        startDate.text = getString(
            R.string.your_plan_will_start_from,
            Utils.getPlanDateString(requireContext(), System.currentTimeMillis()),
        )
        val changeStartDate = requireView().findViewById<TextView>(R.id.plan_picker_change_date)
        changeStartDate.setOnClickListener {
            val datePickerBuilder = MaterialDatePicker.Builder.datePicker()
            datePickerBuilder.setTitleText("Pick the date to start your plan")

            val constraintsBuilder = CalendarConstraints.Builder()
            // MaterialDatePicker works in UTC milliseconds, so local time is shifted by this
            // offset. Example: raw offset 2 h plus 1 h DST savings gives 10,800,000 ms. DST
            // savings are added only when DST is in effect now.
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // Days after today cannot be chosen, measured in the picker's UTC frame;
            // ChangePlanStartDateValidator filters the remaining days further.
            constraintsBuilder.setEnd(System.currentTimeMillis() + offset)
            constraintsBuilder.setValidator(ChangePlanStartDateValidator())

            datePickerBuilder.setCalendarConstraints(constraintsBuilder.build())

            val p = datePickerBuilder.build()
            p.addOnPositiveButtonClickListener { newStartMillis ->
                if (newStartMillis != null) {
                    requireView().findViewById<TextView>(
                        R.id.plan_picker_start_date,
                    ).text =
                        getString(
                            R.string.your_plan_will_start_from,
                            Utils.getPlanDateString(requireContext(), newStartMillis - TimeZone.getDefault().getOffset(newStartMillis)),
                        )
                    // Keeps the sheet from being closed by this button while the update is in
                    // flight; the update's callback turns it back on.
                    requireView().findViewById<TextView>(R.id.fragment_plans_intro_get_started_button)
                        .isEnabled = false

                    // Scoped to the activity, so the same instance is shared with anything else
                    // that uses the activity's provider.
                    val model: PlansMarketPlaceViewModel =
                        ViewModelProvider(
                            requireActivity(),
                        )[PlansMarketPlaceViewModel::class.java]

                    runIfAuthenticated {
                        // A missing PLAN_ID argument is sent as an empty string.
                        model.updatePlanStartDate(
                            arguments?.getString(PLAN_ID) ?: "",
                            it,
                            Utils.getDateInServerFormat(newStartMillis - TimeZone.getDefault().getOffset(newStartMillis)),
                        ) {
                            // Uses the nullable view because the callback can arrive after the
                            // view is destroyed, when requireView would throw.
                            this@PlansSubscribedIntroFragment.view?.findViewById<TextView>(R.id.fragment_plans_intro_get_started_button)
                                ?.isEnabled = true
                        }
                    }
                }
            }
            p.show(childFragmentManager, p.toString())
        }
    }

    override fun onStart() {
        super.onStart()
        val bottomSheetDialog = dialog

        // Opens fully expanded and locked, so the user cannot drag it down or swipe it away.
        bottomSheetDialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED

            behavior?.isHideable = false
            behavior?.isDraggable = false

            val layoutParams = bottomSheet.layoutParams
            val displayMetrics = DisplayMetrics()
            val windowManager = (context as Activity).windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val windowHeight = displayMetrics.heightPixels

            // Set the height of the bottom sheet to match the screen height
            layoutParams.height = windowHeight
            bottomSheet.layoutParams = layoutParams
        }
    }

    fun setOnDismissListener(function: () -> Unit) {
        this.onDismissedListener = function
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the dialog's own dismiss handling.
        onDismissedListener?.invoke()
    }
}
