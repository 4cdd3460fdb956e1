/*
 * Bottom sheet that shows the active plan's title and offers a contact action. That action opens
 * an email draft to the support address, with a subject naming the plan, and then closes the
 * sheet.
 */
package com.caltabex.hint.home.dashboard.ui.plans

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.core.os.bundleOf
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ChangePlanContactFragment() :
    BottomSheetDialogFragment() {

    // The title is kept in the arguments, so a sheet the system recreates through the no-argument
    // constructor still has it.
    constructor(planTitle: String) : this() {
        arguments = bundleOf(EXTRA_PLAN_TITLE to planTitle)
    }

    /**
     * Falls back to an empty string when the sheet has no arguments, so both formatted texts still
     * build.
     */
    private val planTitle: String
        get() = arguments?.getString(EXTRA_PLAN_TITLE) ?: ""

    override fun onResume() {
        super.onResume()
        // Logs a screen view on every resume, not only on first display.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, this.javaClass.simpleName)
    }

    @Nullable
    override fun onCreateView(
        inflater: LayoutInflater,
        @Nullable container: ViewGroup?,
        @Nullable savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_change_plan, container, false)
    }

    override fun onViewCreated(@NonNull view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.fragment_user_change_plan_title).text =
            getString(R.string.your_active_plan_is, planTitle)
        view.findViewById<TextView>(R.id.fragment_user_change_plan_contact).setOnClickListener {
            val emailAddress = arrayOf(getString(R.string.support_caltabex_com))
            val emailIntent = Intent(Intent.ACTION_SEND)
            // Only activities that accept the message/rfc822 type can handle this intent.
            emailIntent.type = "message/rfc822"
            // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress)
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.change_from_plan, planTitle)
            )
            // When no app accepts the intent, the exception is swallowed and the flow goes on to
            // dismiss.
            try {
                startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                // No app available to handle sending mail
            }
            // The sheet closes whether or not a mail app was started.
            dismiss()
        }
    }

    companion object {
        private const val EXTRA_PLAN_TITLE = "EXTRA_PLAN_TITLE"
    }
}
