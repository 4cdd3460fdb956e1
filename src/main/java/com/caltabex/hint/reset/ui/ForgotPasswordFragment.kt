/*
 * Shows a bottom sheet where the user enters an email address and asks ForgotPasswordApiManager to
 * send a password reset, then reports the outcome. onViewCreated registers observers on the
 * manager's error and result LiveData and wires the reset button, and onStart expands the sheet. A
 * click shows the progress bar and sends the request, and the observers hide the bar again. An
 * error shows a generic toast and closes the sheet, a true result opens a confirmation dialog, and
 * a false result shows an invalid-user toast while leaving the sheet open.
 */
package com.caltabex.hint.reset.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.reset.ForgotPasswordApiManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

class ForgotPasswordFragment: BottomSheetDialogFragment() {

    private val resetApiManager = ForgotPasswordApiManager()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        // Setting ADJUST_RESIZE on both the dialog window and the host activity window lets the
        // keyboard resize the layout instead of covering the email field.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner delivers values only while the view exists, so the
        // requireView calls inside cannot run without a view.
        resetApiManager.loginErrorResponse.observe(viewLifecycleOwner){onError ->
            if (onError != null) {
                // Any non-null error value leads to the same generic message; the error content
                // itself is never shown.
                Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.INVISIBLE
                dismiss()
            }
        }

        resetApiManager.forgotResponse.observe(viewLifecycleOwner){isForgot ->
            if (isForgot != null) {
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.INVISIBLE
                if(isForgot){
                    val text = getString(R.string.reset_successfully)
                    showDialog(text)
                }
                else{
                    // The toast is shown only when Utils.getActivityIfAlive returns an activity,
                    // and the sheet stays open so the user can correct the address.
                    Utils.getActivityIfAlive(activity)?.let {
                        Toast.makeText(it, getString(R.string.invalid_user_error), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        requireView().findViewById<Button>(R.id.reset).setOnClickListener {
            val mail = requireView().findViewById<TextInputEditText>(R.id.username)?.text
            // Only null or empty input is rejected here: an empty field gives a toast and sends
            // nothing, while any non-empty text is sent as typed.
            if (mail.isNullOrEmpty()){
                Toast.makeText(activity, getString(R.string.invalid_email_error), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The progress bar stays visible until one of the two observers above hides it.
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            //Sending reset password request
            resetApiManager.sendForgotPasswordRequest(requireView().findViewById<TextInputEditText>(R.id.username ).text.toString())
        }
    }

    override fun onStart() {
        super.onStart()
        // design_bottom_sheet is the Material container of the sheet; if there is no dialog or
        // container, nothing is expanded.
        val sheetContainer = dialog?.findViewById<View>(R.id.design_bottom_sheet)?:return
        BottomSheetBehavior.from(sheetContainer)?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which closes the sheet and
     * finishes the host activity.
     */
    private fun showDialog(message: String){
        val activity = Utils.getActivityIfAlive(activity)?:return
        val builder = AlertDialog.Builder(activity,R.style.MyDialogTheme)
        builder.setMessage(message)
        builder.setCancelable(false)

        builder.setPositiveButton(
            R.string.lbl_ok
        ) { _, _ ->
            dismiss()
            activity.finish()
            dismiss()
        }
        builder.show()

    }

}
