/*
 * Shows a bottom sheet with one row for each payment method code that remote config allows, giving
 * each row a title, an icon and a price taken from the subscription plan. Tapping a row either
 * reports the method at once and dismisses the sheet, or first swaps in a phone number input
 * fragment and reports the method together with the entered contact. Callers build the sheet with
 * launchPicker and set both listeners before showing it. A selection clears the dismiss listener,
 * so that listener fires only when the sheet closes without a choice. Analytics events are logged
 * when the sheet starts, when a row is tapped and when the sheet is dismissed.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.caltabex.hint.R
import com.caltabex.hint.billing.Offer
import com.caltabex.hint.billing.SubscriptionPlan
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PaymentMethodPickerFragment : BottomSheetDialogFragment() {

    /**
     * Bound in onCreateView. Every method that touches these views runs only after the view
     * exists.
     */
    private lateinit var paymentMethodsContainer: LinearLayout
    private lateinit var paymentFootnote: TextView
    private lateinit var paymentMethodTitle: TextView
    /**
     * When null, the price text of every row is left untouched, because the pricing block runs
     * inside let.
     */
    private var subscriptionPlan: SubscriptionPlan? = null
    /**
     * Only the value "discount" switches UPI and CARD rows to a discounted price. Every other
     * value shows the full amount.
     */
    private var offerType: String = ""
    /**
     * When true, a tap opens the phone number step instead of completing the selection at once.
     */
    private var shouldAskPhoneNumber: Boolean = false

    /**
     * Receives the method code and the contact from the phone step, or null when no phone number
     * is asked.
     */
    private var onItemSelectedListener: ((String, String?) -> Unit)? = null
    /**
     * Invoked from onDismiss, but only if no selection has cleared it first.
     */
    private var onDismissedListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_payment_method_picker, container, false)
        paymentMethodTitle = view.findViewById(R.id.payment_method_title)
        paymentMethodsContainer = view.findViewById(R.id.payment_methods_container)
        paymentFootnote = view.findViewById(R.id.payment_footnote)

        val allowedPaymentMethods = FirebaseRemoteConfigManager.getAllowedPaymentMethods()

        // With no allowed methods the sheet dismisses itself. The inflated view is still returned
        // because onCreateView must return a view.
        if (allowedPaymentMethods.isEmpty()) {
            dismiss()
            return view
        }

        // The footnote shows only when net banking is offered. Otherwise it is blanked.
        if (allowedPaymentMethods.contains("NETBANKING")) {
            paymentFootnote.text = getString(R.string.payment_method_footnote)
        } else {
            paymentFootnote.text = ""
        }
        // Row order follows the order of the list from remote config.
        displayPaymentMethods(FirebaseRemoteConfigManager.getAllowedPaymentMethods())
        return view
    }

    override fun onStart() {
        super.onStart()
        // The Material container view of the sheet is expanded fully so that all rows are visible
        // without dragging.
        val bottomSheet = dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.isDraggable = true
            bottomSheetBehavior.isHideable = true
        }
        // Runs on every onStart, so each time the sheet starts again the view event is logged
        // again.
        trackPaymentMethodScreenViewed()
    }

    private fun displayPaymentMethods(paymentMethods: List<String>) {
        // Clearing first keeps repeated calls from duplicating rows.
        paymentMethodsContainer.removeAllViews()
        for (method in paymentMethods) {
            val paymentMethodView = createPaymentMethodView(method)
            paymentMethodsContainer.addView(paymentMethodView)
        }
    }

    private fun createPaymentMethodView(method: String): View {
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false because displayPaymentMethods adds the row itself.
        val customView = inflater.inflate(R.layout.layout_payment_method_item, paymentMethodsContainer, false)

        val iconView: ImageView = customView.findViewById(R.id.payment_method_icon)
        val titleView: TextView = customView.findViewById(R.id.payment_method_title)
        val priceView: TextView = customView.findViewById(R.id.payment_method_price)

        // Codes not in this list get the literal title "Unknown" and, further down, the card icon.
        titleView.text = when(method) {
            "CARD" -> getString(R.string.credit_card)
            "UPI" -> getString(R.string.upi)
            "NETBANKING" -> getString(R.string.net_banking)
            else -> "Unknown"
        }
        subscriptionPlan?.let { plan ->
            when(Pair(method, offerType)) {
                Pair("UPI", "discount"),
                Pair("CARD", "discount") -> {
                    // The discount comes from the offers under the "DISCOUNT" key, picked by
                    // payment method. If no offer matches, the discount is 0.
                    priceView.text = Utils.getSubscriptionPlanAmountWithDiscount(plan.amount, plan.currency, (plan.offers["DISCOUNT"] as List<Offer>).getDiscountValue(method))
                }
                else -> {
                    priceView.text = Utils.getSubscriptionPlanAmount(plan.amount, plan.currency)
                }
            }
        }
        when (method) {
            "CARD" -> {
                iconView.setImageResource(R.drawable.ic_credit_card)
            }

            "UPI" -> {
                iconView.setImageResource(R.drawable.ic_upi)
            }

            "NETBANKING" -> {
                iconView.setImageResource(R.drawable.ic_net_banking)
            }

            else -> {
                iconView.setImageResource(R.drawable.ic_credit_card)
            }
        }
        // The row is tagged with its method code.
        customView.tag = method

        customView.setOnClickListener {
            trackPaymentMethodSelected(method)
            if (shouldAskPhoneNumber) {
                // The list, title and footnote are removed or hidden so that the phone input
                // fragment fills the sheet alone.
                paymentMethodsContainer.removeAllViews()
                paymentMethodTitle.visibility = View.GONE
                paymentFootnote.visibility = View.GONE
                customView?.let {
                    // Once a contact is entered, the method and contact are reported, then the
                    // dismiss listener is cleared before dismiss so that onDismiss does not treat
                    // the close as an abandonment.
                    val phoneNumberFragment = PhoneNumberInputFragment.newInstance {contact ->
                        onItemSelectedListener?.invoke(method, contact)
                        this@PaymentMethodPickerFragment.onDismissedListener = null
                        dismiss()
                    }
                    childFragmentManager.beginTransaction().apply {
                        // Puts the phone input fragment into the root view of the sheet through
                        // the child fragment manager and records the change on its back stack.
                        replace(R.id.payment_method_picker_root, phoneNumberFragment)
                        addToBackStack(null)
                        commit()
                    }
                }
            } else {
                onItemSelectedListener?.invoke(method, null)
                // Clearing the dismiss listener must come before dismiss(). Otherwise onDismiss
                // would also call it after a successful choice.
                this@PaymentMethodPickerFragment.onDismissedListener = null
                dismiss()
            }
        }
        return customView
    }

    fun setPaymentMethodSelectedListener(function: (String, String?) -> Unit) {
        this.onItemSelectedListener = function
    }

    fun setOnDismissListener(function: () -> Unit) {
        this.onDismissedListener = function
    }

    /**
     * Runs on every close, selection included, so the dismissed event is logged each time. Only
     * the listener call depends on whether a selection happened.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        trackPaymentMethodDismissed()
        onDismissedListener?.invoke()
    }

    companion object {
        /**
         * Only builds and configures the fragment. The caller must still show it and set the
         * listeners.
         */
        fun launchPicker(
            context: Context,
            subscriptionPlan: SubscriptionPlan,
            offerType: String,
            shouldAskPhoneNumber: Boolean
        ): PaymentMethodPickerFragment {
            val paymentMethodPickerFragment = PaymentMethodPickerFragment()
            paymentMethodPickerFragment.subscriptionPlan = subscriptionPlan
            paymentMethodPickerFragment.offerType = offerType
            paymentMethodPickerFragment.shouldAskPhoneNumber = shouldAskPhoneNumber
            return paymentMethodPickerFragment
        }
    }

    /**
     * Takes the first offer whose payment method matches and converts its discount to Long. A
     * missing offer or a null value yields 0.
     */
    private fun List<Offer>.getDiscountValue(paymentMethod: String): Long {
        return (this.find { it.paymentMethod == paymentMethod })?.discountValue?.toLong()?: 0
    }

    private fun trackPaymentMethodScreenViewed() {
        CommonEventsTracker.logCustomEvent(
            requireContext(),
            "payment_method_screen_viewed",
            null
        )
    }

    private fun trackPaymentMethodSelected(paymentMethod: String) {
        val parameters = mutableMapOf<String, String>()
        // The parameter key comes from the shared tracking key enum, and the value is the raw
        // method code.
        parameters[TrackingEventParamKey.PAYMENT_METHOD.value] = paymentMethod
        CommonEventsTracker.logCustomEvent(
            requireContext(),
            "payment_method_selected",
            parameters
        )
    }

    private fun trackPaymentMethodDismissed() {
        CommonEventsTracker.logCustomEvent(
            requireContext(),
            "payment_method_screen_dismissed",
            null
        )
    }
}
