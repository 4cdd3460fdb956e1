/*
 * Shows one selectable subscription option on the paywall, fed either by a backend
 * SubscriptionPlan or by a Play Billing ProductDetails with one of its offers. Each bind overload
 * stores its source in fields and fills the duration label, savings badge, total price and
 * description. The click listener set up in init then reads those fields, preferring the plan
 * whenever one is set. It hands the selection and the checkout footnote string to the listener.
 * Savings are always measured against a one-month counterpart that the caller passes into bind.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.viewHolders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.caltabex.hint.R
import com.caltabex.hint.billing.SubscriptionPlan
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.paywall.SubscriptionOptionSelectedListener

import kotlinx.android.extensions.LayoutContainer

class SubscriptionOptionHolder(parent: ViewGroup, private val subscriptionOptionSelectedListener: SubscriptionOptionSelectedListener) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.subscription_option,
                parent, false
            )
    ),
    LayoutContainer {

    companion object {
        private const val layout = R.layout.subscription_option
        /**
         * The view type equals the layout resource id, so an adapter can tell this row apart from
         * rows that use other layouts.
         */
        const val type = layout
    }

    /**
     * Set only by the ProductDetails bind. Together with the offer below, it is read on click only
     * when subscriptionPlan is null.
     */
    var productDetails: ProductDetails? = null
    var subscriptionOfferDetails: SubscriptionOfferDetails? = null

    /**
     * Set by the plan bind. When non-null, it takes priority over productDetails in the click
     * handler.
     */
    var subscriptionPlan: SubscriptionPlan? = null

    override val containerView: View?
        get() = itemView

    init {
        // The listener is registered once per holder, so it reads whatever the latest bind stored
        // rather than capturing values.
        itemView.setOnClickListener {
            if (subscriptionPlan != null) {
                onSelectingSubscriptionPlan()
            } else {
                onSelectingProductDetails()
            }
        }
    }

    private fun onSelectingSubscriptionPlan() {
        subscriptionPlan?.let {
            subscriptionOptionSelectedListener.onSelectingSubscriptionOptionForPurchase(
                it, itemView.context.getString(
                    R.string.paywall_checkout_button_footnote
                )
            )
        }
    }

    /**
     * The listener is called only when both the product and its offer are non-null. Otherwise the
     * click does nothing.
     */
    private fun onSelectingProductDetails() {
        productDetails?.let {
            subscriptionOfferDetails?.let { offerDetails ->
                subscriptionOptionSelectedListener.onSelectingSubscriptionOptionForPurchase(
                    it, offerDetails, itemView.context.getString(
                        R.string.paywall_checkout_button_footnote
                    )
                )
            }
        }
    }

    /**
     * Fills the row from a backend plan. The layout of the price and badge depends on the app-wide
     * offer eligibility string.
     */
    fun bind (
        subscriptionPlanForOneMonth: SubscriptionPlan,
        subscriptionPlan: SubscriptionPlan){
        this.subscriptionPlan = subscriptionPlan

        itemView.findViewById<TextView>(R.id.subscription_option_duration_label).text =
            Utils.getSubscriptionPlanDuration(
                itemView.context,
                subscriptionPlan!!.interval,
                subscriptionPlan.period
            )
        // With free_trial, the row shows the plain price, savings against the monthly plan and a
        // trial description. With discount, it uses a DISCOUNT offer if one exists. Any other
        // value shows the plain price, savings and a duration-based description.
        when (Utils.getOfferEligibilityString()) {
            "free_trial" -> {
                updateSubscriptionPlanSavingsText(subscriptionPlan, subscriptionPlanForOneMonth)
                itemView.findViewById<TextView>(R.id.subscription_option_total_price).text =
                    Utils.getSubscriptionPlanAmount(
                        subscriptionPlan.amount,
                        subscriptionPlan.currency
                    )
                itemView.findViewById<TextView>(R.id.subscription_option_desc).text = Utils.getSubscriptionPlanFreeTrialDescription(
                    itemView.context,
                    subscriptionPlan)
            }
            "discount" -> {
                // Only the first entry under the DISCOUNT key counts. A null map, a missing key or
                // an empty list takes the else branch below.
                val item = subscriptionPlan!!.offers?.get("DISCOUNT")?.firstOrNull()
                if (item != null) {
                    // The type is compared case-insensitively. A value of 20 gives 20% OFF for
                    // percentage or 20 OFF for flat. Any other type leaves the badge text
                    // unchanged.
                    if (item.discountType?.lowercase() == "percentage") {
                        itemView.findViewById<TextView>(R.id.savingsText).text = "${item.discountValue}% OFF"
                    } else if (item.discountType?.lowercase() == "flat") {
                        itemView.findViewById<TextView>(R.id.savingsText).text = "${item.discountValue} OFF"
                    }
                    // A null discount value is passed as 0 to the price formatter.
                    itemView.findViewById<TextView>(R.id.subscription_option_total_price).text =
                        Utils.getSubscriptionPlanAmountWithDiscount(
                            subscriptionPlan.amount,
                            subscriptionPlan.currency,
                            item.discountValue?.toLong() ?: 0
                        )
                    itemView.findViewById<TextView>(R.id.subscription_option_desc).text = Utils.getSubscriptionPlanDiscountDescription(
                        itemView.context,
                        subscriptionPlan)
                } else {
                    // With no discount entry, this falls back to monthly-based savings and the
                    // undiscounted price.
                    updateSubscriptionPlanSavingsText(subscriptionPlan, subscriptionPlanForOneMonth)
                    itemView.findViewById<TextView>(R.id.subscription_option_total_price).text =
                        Utils.getSubscriptionPlanAmount(
                            subscriptionPlan.amount,
                            subscriptionPlan.currency
                        )
                }

            }
            else -> {
                updateSubscriptionPlanSavingsText(subscriptionPlan, subscriptionPlanForOneMonth)
                itemView.findViewById<TextView>(R.id.subscription_option_total_price).text =
                    Utils.getSubscriptionPlanAmount(
                        subscriptionPlan.amount,
                        subscriptionPlan.currency
                    )
                itemView.findViewById<TextView>(R.id.subscription_option_desc).text = Utils.getSubscriptionPlanDescription(
                    itemView.context,
                    subscriptionPlan.interval,
                    subscriptionPlan.period)

            }
        }

    }

    /**
     * Sets the savings badge by comparing this plan with the one-month plan scaled to the same
     * number of months.
     */
    private fun updateSubscriptionPlanSavingsText(
        subscriptionPlan: SubscriptionPlan,
        subscriptionPlanForOneMonth: SubscriptionPlan
    ) {
        // Number of months the plan covers, used to compare against the monthly price
        val duration = when (Pair(subscriptionPlan.interval, subscriptionPlan.period)) {
            // For example, interval 3 with period monthly counts as 3 months and 1 yearly as 12.
            // Every other pair is treated as a single month.
            Pair(1L, "monthly") -> 1
            Pair(3L, "monthly") -> 3
            Pair(6L, "monthly") -> 6
            Pair(1L, "yearly") -> 12
            else -> 1
        }
        val savingsPercentage =
            Utils.getSavingsPercentage(
                subscriptionPlanForOneMonth.amount,
                subscriptionPlan.amount,
                duration
            )
        // A zero result hides the badge rather than showing SAVE 0%.
        if (savingsPercentage == 0) {
            itemView.findViewById<TextView>(R.id.savingsText).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.savingsText).text =
                "SAVE $savingsPercentage%"
        }

    }

    /**
     * Fills the row from a Play Billing product and the offer chosen for it. The offer is also
     * kept for the click handler.
     */
    fun bind(
        productDetailsForOneMonth: ProductDetails,
        productDetails: ProductDetails,
        subscriptionOfferDetails: SubscriptionOfferDetails
    ) {
        this.productDetails = productDetails
        this.subscriptionOfferDetails = subscriptionOfferDetails

        // For a discount offer, the badge shows the offer's own percentage followed by the
        // localized discount word, for example 25% and that word. Otherwise it shows savings
        // against the one-month product.
        if (Utils.discountOfferItem(subscriptionOfferDetails)) {
            val discount = itemView.context.getString(R.string.paywall_discount)
            val discountPercentage = Utils.getDiscountPercentage(subscriptionOfferDetails)
            if (discountPercentage == 0) {
                itemView.findViewById<TextView>(R.id.savingsText).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.savingsText).text =
                    "$discountPercentage% $discount"
            }
        } else {
            val discountComparedToDefaultPrice = Utils.getDiscountComparedToDefaultPrice(
                productDetailsForOneMonth, subscriptionOfferDetails
            )
            if (discountComparedToDefaultPrice == 0) {
                itemView.findViewById<TextView>(R.id.savingsText).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.savingsText).text =
                    "SAVE $discountComparedToDefaultPrice%"
            }

        }
        val pricingPhases = subscriptionOfferDetails!!.pricingPhases
        val pricingPhaseList = pricingPhases.pricingPhaseList
        // The billing period is derived from the offer's pricing phases and then turned into the
        // localized duration label.
        val billingCyclePeriod = Utils.getBillingCyclePeriod(pricingPhaseList)

        itemView.findViewById<TextView>(R.id.subscription_option_duration_label).text =
            Utils.getPlanDurationString(itemView.context, billingCyclePeriod)


        var amount = Utils.getTotalPrice(subscriptionOfferDetails)
        // INR prices are shown without the decimal part
        if (subscriptionOfferDetails.pricingPhases.pricingPhaseList[0].priceCurrencyCode == "INR") {
            // The amount is text, so this keeps everything before the first dot. For example,
            // 499.00 becomes 499, and a value with no dot stays whole. Only the first pricing
            // phase's currency is checked.
            amount = amount.substringBefore(".")
        }
        itemView.findViewById<TextView>(R.id.subscription_option_total_price).text =
            amount

        // The description is built from the whole offer, so it can reflect any of its pricing
        // phases.
        itemView.findViewById<TextView>(R.id.subscription_option_desc).text =
            Utils.getSubscriptionOptionDescription(itemView.context, subscriptionOfferDetails)
    }
}
