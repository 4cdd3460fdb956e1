/*
 * Shows a bottom sheet for choosing a new password, created through one of two factories: one
 * takes a deep-link URL and the other takes a token directly. onStart expands the sheet,
 * re-registers observers on ResetPasswordApiManager's error and result LiveData, and wires the
 * submit button. It then reads the arguments to pick the mode and the bearer token. With a direct
 * token, the current-password field is shown and required. With a URL, signInMode is set, the
 * field is hidden and only the new password is sent. A successful reset calls
 * LoginManager.setLoginComplete with null, closes the sheet and finishes the activity, while
 * errors appear in a dialog whose OK also finishes it.
 */
package com.caltabex.hint.reset.ui

import android.os.Bundle
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Utils
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.reset.ResetPasswordApiManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

class ResetPasswordFragment : BottomSheetDialogFragment() {

    companion object {
        private val TAG: String = ResetPasswordFragment::class.java.simpleName

        // Token is part of a full url
        private const val URI_WEB_LINK = "URI"

        // Token passed in directly
        private const val EXTRA_EXISTING_TOKEN = "TOKEN"

        /**
         * The URL is stored under the URI key; onStart takes the URL branch whenever this value is
         * non-empty.
         */
        fun newInstance(url: String): ResetPasswordFragment {
            val args = Bundle()
            args.putString(URI_WEB_LINK, url)
            val fragment = ResetPasswordFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The token is used as given, and the user must also enter the current password.
         */
        fun launchWithToken(token: String): ResetPasswordFragment {
            val args = Bundle()
            args.putString(EXTRA_EXISTING_TOKEN, token)
            val fragment = ResetPasswordFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val resetPasswordApiManager = ResetPasswordApiManager()
    /**
     * This is assigned in onStart, after the click listener is set but before the user can press
     * it; if the URL yields no token, the sheet is dismissed instead.
     */
    private lateinit var userResetPasswordBearerToken: String
    /**
     * This is true only when a non-empty URL argument was given; it decides both which request is
     * sent and whether dismissing the sheet finishes the activity.
     */
    private var signInMode = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_reset_password, container, false)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onStart() {
        super.onStart()

        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { sheetContainer ->
            BottomSheetBehavior.from(sheetContainer)?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // onStart can run more than once for the same view, for example after the app returns from
        // the background. Removing the old observers first keeps a single observer, so a result is
        // not handled several times.
        resetPasswordApiManager.errorResponse.removeObservers(viewLifecycleOwner)
        resetPasswordApiManager.errorResponse.observe(viewLifecycleOwner){onError ->
            if (onError != null) {
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.INVISIBLE
                // Any non-null error message is shown to the user in a blocking dialog.
                showDialog(onError)
            }
        }

        resetPasswordApiManager.resetResponse.removeObservers(viewLifecycleOwner)
        resetPasswordApiManager.resetResponse.observe(viewLifecycleOwner){isReset ->
            if (isReset == true) {
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.INVISIBLE
                Toast.makeText(activity, "Your password has been changed successfully!", Toast.LENGTH_LONG).show()
                LoginManager.setLoginComplete(Hint.applicationContext, null)
                dismiss()
                activity?.finish()
            }
        }

        requireView().findViewById<Button>(R.id.submit_new_passord).setOnClickListener {
            // The current password is checked only in token mode, because in sign-in mode the
            // field is hidden.
            if (requireView().findViewById<TextInputEditText>(R.id.current_password)?.text.isNullOrEmpty() && !signInMode) {
                Toast.makeText(activity, getString(R.string.missing_current_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            else if (requireView().findViewById<TextInputEditText>(R.id.new_password)?.text.isNullOrEmpty() || requireView().findViewById<TextInputEditText>(R.id.match_password)?.text.isNullOrEmpty()
                || (requireView().findViewById<TextInputEditText>(R.id.new_password).text.toString() != requireView().findViewById<TextInputEditText>(R.id.match_password).text.toString())){
            // One message covers an empty new password, an empty confirmation and differing texts,
            // for example "abc1" against "abc2".
            Toast.makeText(activity, getString(R.string.mismatching_password), Toast.LENGTH_SHORT).show()
            return@setOnClickListener
            }
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            //Sending reset password request
            if(!signInMode)
                // Token mode calls the three-argument overload with the current password; sign-in
                // mode calls the two-argument overload with only the new password.
                resetPasswordApiManager.sendResetPasswordRequest(
                    userResetPasswordBearerToken,
                    requireView().findViewById<TextInputEditText>(R.id.current_password).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.new_password).text.toString()
                )
            else
                resetPasswordApiManager.sendResetPasswordRequest(
                    userResetPasswordBearerToken,
                    requireView().findViewById<TextInputEditText>(R.id.new_password).text.toString()
                )

        }

        // check if we have a web link
        val userToReset = arguments?.getString(URI_WEB_LINK)
        val existingToken = arguments?.getString(EXTRA_EXISTING_TOKEN)
        // The URL takes precedence: if both arguments were present, the token argument would be
        // ignored.
        if (userToReset.isNullOrEmpty()) {
            // we have a token passed in directly
            signInMode = false
            if (existingToken.isNullOrEmpty())
                // Having neither argument makes onStart throw, which stops the screen.
                throw RuntimeException("Cannot reset without a token or a url.")

            userResetPasswordBearerToken = existingToken
            requireView().findViewById<TextInputEditText>(R.id.current_password).visibility = View.VISIBLE
        }
        else {
            signInMode = true
            // GONE removes the field from the layout entirely, so it takes up no space.
            requireView().findViewById<TextInputEditText>(R.id.current_password).visibility = View.GONE

            //Extract token from URL string
            try {
                // If extraction returns null or empty, the sheet is dismissed, and because
                // signInMode is already true, onDismiss also finishes the activity.
                val urlToken = Utils.extractTokenFromUrlString(userToReset)
                if(!urlToken.isNullOrEmpty()) {
                    Log.d(TAG, "Token to reset Password received")
                    userResetPasswordBearerToken = urlToken
                } else {
                    dismiss()
                }
            } catch (e: Exception) {
                // The fallback text is used when the exception carries no localized message.
                val errorMessage = e.localizedMessage ?: "Error parsing URI passed in as deep link!"
                Log.e(TAG, errorMessage)
                dismiss()
                activity?.finish()
            }
        }
    }

    /**
     * This dialog cannot be cancelled, so the user must press OK, which closes the sheet and
     * finishes the host activity.
     */
    private fun showDialog(message:String){
        val activity = Utils.getActivityIfAlive(activity)?:return
        val builder = AlertDialog.Builder(activity,R.style.MyDialogTheme)
        builder.setMessage(message )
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

    /**
     * In sign-in mode, dismissing the sheet also closes the hosting activity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // signInMode defaults to false, so a dismissal before onStart has read the arguments
        // leaves the activity running.
        if (signInMode) {
            activity?.finish()
        }
    }
}
