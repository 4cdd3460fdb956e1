/*
 * Bottom sheet that collects a title and description for a recipe instruction, creating a new one
 * or editing the one passed to newInstance. The instruction and listener are plain fields, not
 * fragment arguments, and the caller must set them before the view is created. Tapping the button
 * builds or updates the instruction, reports it to the listener and dismisses the sheet. Tapping a
 * field focuses it and raises the keyboard, and the Done action hides it again.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.instructions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.recipes.create.Instruction
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CreateInstructionBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set by the host; while null, the button still dismisses the sheet but reports nothing.
     */
    var listener: OnInstructionAddedListener? = null
    /**
     * When non-null, the fields are prefilled and the button reads update instead of add.
     */
    var instruction: Instruction? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_instruction_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragment = this

        val instructionTitleEditText: EditText = view.findViewById(R.id.create_instruction_title)
        val instructionDescEditText: EditText =
            view.findViewById(R.id.instruction_description_edit_text)
        val addButton: AppCompatButton = view.findViewById(R.id.create_instruction_add_button)

        if (instruction != null) {
            instructionTitleEditText.setText(instruction?.title)
            instructionDescEditText.setText(instruction?.description)

            addButton.text = getString(R.string.update)
        }

        instructionTitleEditText.setOnClickListener {
            showKeyboard(fragment, instructionTitleEditText)
        }

        instructionDescEditText.setOnClickListener {
            showKeyboard(fragment, instructionDescEditText)
        }

        // Returning true consumes Done after hiding the keyboard; other actions return false and
        // keep their default handling.
        instructionTitleEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(instructionTitleEditText.windowToken, 0)

                instructionTitleEditText.clearFocus()
                true
            } else {
                false
            }
        }

        instructionDescEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(instructionDescEditText.windowToken, 0)

                instructionDescEditText.clearFocus()
                true
            } else {
                false
            }
        }

        // No validation is done, so blank title and description are passed on as empty strings.
        addButton.setOnClickListener {
            val title = instructionTitleEditText.text.toString()
            val description = instructionDescEditText.text.toString()

            var ins: Instruction? = instruction
            // An edit mutates the caller's own object, so the listener receives the same reference
            // that was passed in.
            if (ins != null) {
                ins.title = title
                ins.description = description
            } else {
                // A new instruction is built with 0 as its first argument and the typed text.
                ins = Instruction(0, title, description)
            }

            listener?.onInstructionAdded(ins)

            fragment.dismiss()
        }
    }

    private fun showKeyboard(fragment : CreateInstructionBottomSheetFragment, editText: EditText) {
        // The field is made focusable before requestFocus, so the focus request can take effect.
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()

        // The 100 ms delay lets the focus change settle before the keyboard is requested; if the
        // fragment has lost its context by then, nothing is shown.
        editText.postDelayed({
            (fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    interface OnInstructionAddedListener {

        //called once for the instruction added or updated in the bottom sheet
        fun onInstructionAdded(instruction: Instruction)
    }

    companion object {

        /**
         * Leaving the argument at null opens the sheet for a new instruction.
         */
        fun newInstance(
            instruction: Instruction? = null,
        ): CreateInstructionBottomSheetFragment {
            return CreateInstructionBottomSheetFragment().apply {
                this.instruction = instruction
            }
        }
    }
}
