/*
 * Shows a full-height bottom sheet where the user types a six-digit one-time code sent to an email
 * or phone number, then asks the activity-scoped LoginViewModel to verify it or send a new one.
 * newInstance packs the email, phone and attempt id into the arguments and records the login
 * method for analytics. onViewCreated reads those arguments back to fill the titles, wire the
 * buttons and remember which address goes with each request. A tap on verify shows the progress
 * bar, and a non-null value from otpVerifyErrorLiveData hides it and shows the invalid-code
 * message, which onDismiss clears before notifying the listener set through setOnDismissListener.
 */
package com.caltabex.hint.login.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * This is a bottom pop-up (Dialog fragment) to enter the OTP that was sent to the phone number or email
 */

class LoginOTPFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * Lowercase method name sent with the otp_sent event in onResume. It lives in the
         * companion object, so every instance reads the value left by the latest newInstance call,
         * and a call with both email and phone null leaves the previous value in place.
         */
        private var loginMethod = ""
        private const val USER_EMAIL_USED_FOR_LOGIN = "USER_EMAIL_USED_FOR_LOGIN"
        private const val USER_PHONE_USED_FOR_LOGIN = "USER_PHONE_USED_FOR_LOGIN"
        private const val USER_INFO_ATTEMPT_ID = "USER_INFO_ATTEMPT_ID"

        fun newInstance(
            userEmail: String?,
            userPhoneNumber: String?,
            attemptId: String
        ): LoginOTPFragment {
            // Email takes precedence: when both are given, loginMethod becomes "email", and the
            // phone branch is checked only when userEmail is null.
            if (userEmail != null) {
                loginMethod = "Email".lowercase()
            } else if (userPhoneNumber != null) {
                loginMethod = "PhoneNumber".lowercase()
            }
            // Null email or phone values go into the bundle as they are; onViewCreated reads them
            // with a safe cast and skips null or empty entries.
            val args = bundleOf(
                USER_EMAIL_USED_FOR_LOGIN to userEmail,
                USER_PHONE_USED_FOR_LOGIN to userPhoneNumber,
                USER_INFO_ATTEMPT_ID to attemptId
            )
            Log.d(
                "loginOTP fragment",
                "newInstance: $userEmail $userPhoneNumber $attemptId"
            )
            return LoginOTPFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Set through setOnDismissListener and called from onDismiss after the error message is
     * hidden; stays null until a caller sets it.
     */
    private var listener: DialogInterface.OnDismissListener? = null
    /**
     * Logs the screen view and an otp_sent event on every resume, so coming back to the sheet
     * records otp_sent again.
     */
    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
        Log.d("loginOTP fragment", "onResume: $loginMethod")
        CommonEventsTracker.logCustomEvent(
            requireContext(),
            "otp_sent",
            mapOf("method" to loginMethod)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_otp_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The sheet is forced open and made non-hideable and non-draggable, so it cannot be swiped
        // away and is closed with the close icon.
        dialog?.let {
            val bottomSheet = it.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { sheet ->
                val behavior = BottomSheetBehavior.from(sheet)
                behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                behavior?.isHideable = false
                behavior?.setDraggable(false)
                val layoutParams = sheet.layoutParams
                val displayMetrics = DisplayMetrics()
                (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
                // Height is set to the full display height in pixels, for example 2400 on a
                // 1080x2400 screen, so the sheet fills the screen instead of wrapping its content.
                layoutParams.height = displayMetrics.heightPixels
                sheet.layoutParams = layoutParams
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing address is kept as an empty string, not null, and that empty string is what
        // signInToGetOTP and verifyOTP receive.
        var userEmail = ""
        var userPhoneNumber = ""
        requireView().findViewById<TextView>(R.id.login_otp_verify).isEnabled = false
        requireView().findViewById<EditTextOTP>(R.id.login_otp_entry_view)
            .addOnEntryChangedListener(object : EditTextOTP.OnEntryChangedListener {
                // Verify is enabled only when the entry holds exactly six characters: five keeps
                // it disabled, and deleting one after reaching six disables it again.
                override fun currentPinEntry(newValue: String) {
                    requireView().findViewById<TextView>(R.id.login_otp_verify).isEnabled =
                        newValue.length == 6
                }
            })

        arguments?.let {
            val emailInfo = it[USER_EMAIL_USED_FOR_LOGIN] as? String
            if (emailInfo != null && emailInfo.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.login_otp_sub_title).text =
                    getString(R.string.otp_page_sub_title, emailInfo)
                requireView().findViewById<TextView>(R.id.login_otp_verify_message).text =
                    getString(R.string.otp_check_email)
                userEmail = emailInfo
                // For the demo email from resources, the test code is filled in and verify is
                // enabled right here.
                if (getString(R.string.test_demo_email) == userEmail) {
                    requireView().findViewById<EditTextOTP>(R.id.login_otp_entry_view)
                        .copyPaste(getString(R.string.test_otp_password))
                    requireView().findViewById<TextView>(R.id.login_otp_verify).isEnabled = true
                    Toast.makeText(
                        requireContext(),
                        "Loaded demo OTP, click verify to proceed!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // Runs after the email block, so when both arguments are non-empty the phone subtitle and
        // message replace the email ones, while userEmail and userPhoneNumber both stay set.
        arguments?.let {
            val phoneInfo = it[USER_PHONE_USED_FOR_LOGIN] as? String
            if (phoneInfo != null && phoneInfo.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.login_otp_sub_title).text =
                    getString(R.string.otp_page_sub_title, phoneInfo)
                requireView().findViewById<TextView>(R.id.login_otp_verify_message).text =
                    getString(R.string.otp_check_phone)
                userPhoneNumber = phoneInfo
            }
        }

        val userAttemptId = arguments?.get(USER_INFO_ATTEMPT_ID) as? String

        // Scoped to the activity, so this sheet uses the same LoginViewModel instance as other
        // fragments of that activity, LoginWebView included.
        val vm = ViewModelProvider(requireActivity())[LoginViewModel::class.java]
        // Resend hides the error and clears the entered digits before asking for a new code for
        // the same address.
        requireView().findViewById<LinearLayout>(R.id.login_otp_resend_button)
            .setOnClickListener {
                requireView().findViewById<TextView>(R.id.login_entry_field_invalid_otp).visibility =
                    View.GONE
                requireView().findViewById<EditTextOTP>(R.id.login_otp_entry_view)
                    .resetAll()
                vm.signInToGetOTP(userEmail, userPhoneNumber)
            }
        // The progress bar shown here is hidden again by the error observer below.
        requireView().findViewById<TextView>(R.id.login_otp_verify).setOnClickListener {
            requireView().findViewById<TextView>(R.id.login_entry_field_invalid_otp).visibility =
                View.GONE
            requireView().findViewById<ProgressBar>(R.id.otp_verify_loading).visibility =
                View.VISIBLE
            vm.verifyOTP(
                requireView().findViewById<EditTextOTP>(R.id.login_otp_entry_view).getOTP(),
                userEmail = userEmail,
                phoneNumber = userPhoneNumber,
                attemptId = userAttemptId,
            )
        }
        requireView().findViewById<ImageView>(R.id.login_otp_close).setOnClickListener {
            dismiss()
        }

        // The error message starts hidden; the observer below shows it, and taps on resend or
        // verify hide it.
        requireView().findViewById<TextView>(R.id.login_entry_field_invalid_otp).visibility =
            View.GONE

        // Bound to viewLifecycleOwner, so the observer stops with the view; a null value changes
        // nothing on screen.
        vm.otpVerifyErrorLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                requireView().findViewById<ProgressBar>(R.id.otp_verify_loading).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.login_entry_field_invalid_otp).visibility =
                    View.VISIBLE
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        requireView().findViewById<TextView>(R.id.login_entry_field_invalid_otp)?.visibility = View.GONE
        listener?.onDismiss(dialog)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        this.listener = onDismissListener
    }
}
