/*
 * Collects a phone number, enabling the proceed button only while the field holds exactly ten
 * characters, and passes the last entered text to a listener set at construction. Analytics events
 * are logged once when the view is created and again on each tap of proceed.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.google.android.material.textfield.TextInputEditText

class PhoneNumberInputFragment : Fragment() {

    /**
     * Empty until the first text change, so a tap before any typing passes "" to the listener if
     * the layout leaves the button enabled.
     */
    private var phoneNumber: String = ""
    /**
     * Set only by newInstance, so a fragment the system recreates through the no-arg constructor
     * has null here, and its taps then only log the event.
     */
    private var onPhoneNumberEnteredListener: ((phoneNumber: String) -> Unit)? = null
    private lateinit var proceedButton: TextView

    companion object {
        fun newInstance(phoneNumberEnteredListener: ((phoneNumber: String) -> Unit)) =
            PhoneNumberInputFragment().apply {
                this.onPhoneNumberEnteredListener = phoneNumberEnteredListener
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.layout_phone_number_input, container, false)

        proceedButton = view.findViewById(R.id.phone_number_proceed_button)
        proceedButton.setOnClickListener {
            trackContactumberSubmitted()
            onPhoneNumberEnteredListener?.invoke(phoneNumber)
        }


        val phoneNumberEditText =
            view.findViewById<TextInputEditText>(R.id.phone_number_edit_text)?.apply {
                this.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun afterTextChanged(p0: Editable?) {
                        val number = p0.toString()
                        // Only the length is checked, so any ten characters, such as "98765-4321",
                        // enable the button.
                        proceedButton.isEnabled = (number.length == 10)

                        // The error is cleared by setting null once ten characters are present.
                        this@apply.error =
                            if (!proceedButton.isEnabled) "Invalid phone number" else null
                        phoneNumber = number
                    }

                })
            }


        trackContactNumberScreenViewed()
        return view
    }

    private fun trackContactNumberScreenViewed() {
        CommonEventsTracker.logCustomEvent(
            requireContext(),
            "contact_number_screen_viewed",
            null
        )
    }

    private fun trackContactumberSubmitted() {
        CommonEventsTracker.logCustomEvent(
            requireContext(),
            "contact_number_submitted",
            null
        )
    }
}
