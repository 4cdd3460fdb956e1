/*
 * Shows a number picker in a bottom sheet and reports the chosen value. launchPicker packs the
 * title resource, the bounds, the current value and a hide-title flag into the arguments.
 * onViewCreated reads them back, sets a formatter that also rewrites the title, and wires the Done
 * button to pass the value as a string to the listener and dismiss. The listener is held only in a
 * field, so it must be set on the instance after creation. When it is null, values are formatted
 * with toString and picks are not reported.
 */
package com.caltabex.hint.common.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PickerBottomSheetFragment : BottomSheetDialogFragment() {
    private var onValuePickedListener: OnValuePickedListener? = null
    fun setValuePickedListener(onValuePickedListener: OnValuePickedListener) {
        this.onValuePickedListener = onValuePickedListener
    }

    companion object {

        /**
         * These are the argument keys that launchPicker writes and onViewCreated reads back.
         */
        private const val TITLE_FORMATTER_FOR_PICKER = "TITLE_FOR_PICKER"
        private const val CURRENT_VALUE_FORMATTER = "CURRENT_VALUE_FORMATTER"
        private const val MIN_VALUE_FORMATTER = "MIN_VALUE_FORMATTER"
        private const val MAX_VALUE_FORMATTER = "MAX_VALUE_FORMATTER"
        private const val HIDE_TITLE = "HIDE_TITLE"

        /**
         * titleFormatter must be a format string that takes one argument, since it is filled with
         * the picker value.
         */
        fun launchPicker(
            @StringRes titleFormatter: Int,
            minValue:Int,
            maxValue: Int,
            currentValue: Int,
            hideTitle: Boolean = false
        ): PickerBottomSheetFragment {

            val bundle = bundleOf(
                TITLE_FORMATTER_FOR_PICKER to titleFormatter,
                CURRENT_VALUE_FORMATTER to currentValue,
                MIN_VALUE_FORMATTER to minValue,
                MAX_VALUE_FORMATTER to maxValue,
                HIDE_TITLE to hideTitle
            )

            return PickerBottomSheetFragment().apply {
                arguments = bundle
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Logs a screen view each time the sheet resumes, naming the host activity class and this
        // fragment class.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_sheet_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getInt returns 0 for a missing key; the ?: fallbacks cover only the case where
        // there are no arguments at all.
        val titleFormatter = arguments?.getInt(TITLE_FORMATTER_FOR_PICKER) ?: 0
        val hideTitle = arguments?.getBoolean(HIDE_TITLE) ?: false

            // The formatter runs for each value the picker renders; besides returning the label,
            // it rewrites the title with that value unless the title is hidden.
            requireView().findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value)
                .setFormatter { value ->
                    if (!hideTitle) {
                        requireView().findViewById<TextView>(R.id.fragment_bottom_sheet_picker_title)
                            .text = getString(titleFormatter, value)
                    }

                    onValuePickedListener?.formatToString(value) ?: value.toString()
                }

        requireView()
            .findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value)
            .postDelayed({ // Hide the picker's first child view
                requireView().findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value)
                    .getChildAt(0)?.visibility = View.INVISIBLE
            }, 100)

        if (!hideTitle) {
            // The initial title uses the raw current value from the arguments, before the picker
            // has rendered anything.
            requireView().findViewById<TextView>(R.id.fragment_bottom_sheet_picker_title).text =
                getString(titleFormatter, arguments?.get(CURRENT_VALUE_FORMATTER))
        } else {
            requireView().findViewById<TextView>(R.id.fragment_bottom_sheet_picker_title).visibility =
                View.GONE
        }

        // Unlike the reads above, these !! throw if the fragment has no arguments, for example
        // when it was not created through launchPicker.
        requireView().findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value).minValue =
            arguments?.getInt(MIN_VALUE_FORMATTER)!!
        requireView().findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value).maxValue =
            arguments?.getInt(MAX_VALUE_FORMATTER)!!

        requireView().findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value).value =
            arguments?.getInt(CURRENT_VALUE_FORMATTER)!!

        requireView().findViewById<TextView>(R.id.fragment_bottom_sheet_picker_done)
            .setOnClickListener {
                // The listener receives the plain number, not the formatted label.
                onValuePickedListener?.onValuePicked(
                    requireView()
                        .findViewById<NumberPicker>(R.id.fragment_bottom_sheet_picker_value)
                        .value.toString()
                )

                dismiss()
            }
    }

    interface OnValuePickedListener {
        fun onValuePicked(value: String)
        fun formatToString(value: Int): String?
    }

    override fun onStart() {
        super.onStart()
        // Turning hiding off means dragging the sheet down does not move it to the hidden state.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it)
        }?.apply {
            isHideable = false
        }
    }
}
