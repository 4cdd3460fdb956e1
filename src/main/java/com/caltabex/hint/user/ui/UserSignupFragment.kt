/*
 * Collects new account details in a bottom sheet and sends them through a UserSignupApiManager
 * owned by this fragment. The submit handler checks the fields locally, shows the spinner and
 * calls createNewUserAccount. The outcome arrives through the manager's errorResponse and
 * userResponse LiveData, observed for the view's lifetime. A successful signup shows a
 * non-cancellable dialog whose OK button closes the sheet.
 */
package com.caltabex.hint.user.ui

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
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.server.UserSignupApiManager
import com.caltabex.hint.user.server.model.UserSignupInfo
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

class UserSignupFragment : BottomSheetDialogFragment() {

    /**
     * Created with the fragment, so its LiveData lasts as long as this instance; the observers
     * below are tied to the view lifecycle.
     */
    private val signUpApiManager = UserSignupApiManager()

    /**
     * Logs a screen view on every resume, naming both the host activity and this fragment.
     */
    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName, this.javaClass.simpleName
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Resize mode on both windows makes the layout shrink to fit above the keyboard.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.new_user_submit).setOnClickListener {

            // All five checks share one toast: an email that fails Utils.isEmailValid, or any
            // empty name, id or password field, stops the submit.
            if (!Utils.isEmailValid(requireView().findViewById<TextInputEditText>(R.id.new_user_email).text) ||
                requireView().findViewById<TextInputEditText>(R.id.new_user_full_name).text.isNullOrEmpty() ||
                requireView().findViewById<TextInputEditText>(R.id.new_user_id).text.isNullOrEmpty() ||
                requireView().findViewById<TextInputEditText>(R.id.new_user_password).text.isNullOrEmpty() ||
                requireView().findViewById<TextInputEditText>(R.id.new_user_reenter_password).text.isNullOrEmpty()
            ) {
                Toast.makeText(
                    activity,
                    getString(R.string.invalid_new_user_entries), Toast.LENGTH_SHORT
                )
                    .show()
                return@setOnClickListener
            }

            // Reached only with both password fields filled; their text must match exactly, case
            // and spaces included.
            if (requireView().findViewById<TextInputEditText>(R.id.new_user_password).text.toString() !=
                requireView().findViewById<TextInputEditText>(R.id.new_user_reenter_password).text.toString()
            ) {
                Toast.makeText(
                    activity,
                    getString(R.string.mismatching_password), Toast.LENGTH_SHORT
                )
                    .show()
                return@setOnClickListener
            }

            requireView().findViewById<ProgressBar>(R.id.new_user_signup_loading).visibility =
                View.VISIBLE
            // Field order is id, password, password, full name, email. The password is passed
            // twice; after the check above it equals the re-entered value.
            signUpApiManager.createNewUserAccount(
                UserSignupInfo(
                    requireView().findViewById<TextInputEditText>(R.id.new_user_id).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.new_user_password).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.new_user_password).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.new_user_full_name).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.new_user_email).text.toString()
                )
            )
        }

        // Null errors are skipped and leave the spinner as it is.
        signUpApiManager.errorResponse.observe(viewLifecycleOwner) { error ->
            if (error == null) {
                return@observe
            }
            requireView().findViewById<ProgressBar>(R.id.new_user_signup_loading).visibility =
                View.GONE
            Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_SHORT)
                .show()
        }

        // The spinner is hidden for any value; true shows the success dialog, false a generic
        // toast, and null nothing more.
        signUpApiManager.userResponse.observe(viewLifecycleOwner) { success ->
            requireView().findViewById<ProgressBar>(R.id.new_user_signup_loading).visibility =
                View.GONE
            when (success) {
                true -> showDialog(getString(R.string.new_account_success))
                false -> Toast.makeText(
                    activity,
                    getString(R.string.generic_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Show full height of the fragment.
     */
    override fun onStart() {
        // Expands the sheet and makes it non-hideable; unlike the profile edit sheet, height and
        // dragging are left at their defaults.
        super.onStart()
        dialog?.let {
            it.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
                val bottomSheetBehavior: BottomSheetBehavior<*>? =
                    BottomSheetBehavior.from(bottomSheet)
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior?.isHideable = false
            }
        }
    }

    private fun showDialog(message: String) {
        // The dialog is built only when getActivityIfAlive returns an activity; otherwise the
        // success message is not shown.
        val activity = Utils.getActivityIfAlive(this.activity)
        activity?.let {
            val dialogBuilder = AlertDialog.Builder(it, R.style.MyDialogTheme)
            dialogBuilder.setMessage(message)
            // The dialog cannot be cancelled, so only OK closes it, and OK also dismisses the
            // signup sheet.
            dialogBuilder.setCancelable(false)
            dialogBuilder.setPositiveButton(
                R.string.lbl_ok
            ) { _, _ ->
                dismiss()
                dismiss()
            }
            dialogBuilder.show()
        }
    }
}
