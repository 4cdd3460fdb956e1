/*
 * Binds one Guardrail into a list row, filling the headline, an optional tier badge, the
 * description, the button label and the offer text, then wires the subscribe and close buttons to
 * GuardrailClickedListener. One tracking parameter map is built per bind. It is reused for the
 * viewed event logged during bind and for the selected-CTA and dismissed events logged on clicks,
 * each after the listener callback.
 */
package com.caltabex.hint.guardrail

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.tracking.TrackingEventParamKey

class GuardrailListHolder(view: View, private val listener: GuardrailClickedListener) : RecyclerView.ViewHolder(view) {
    private val headlineTextView: TextView = view.findViewById(R.id.guard_rail_headline_text_view)
    private val tierTypeLayout: View = view.findViewById(R.id.tierTypeLayout)
    private val titleTextView: TextView = view.findViewById(R.id.tierTypeTextView)
    private val tierTypeImageView: ImageView = view.findViewById(R.id.tierTypeImageView)
    private val descriptionTextView: TextView = view.findViewById(R.id.guard_rail_description_text_view)
    private val subscribeNowButton: AppCompatButton = view.findViewById(R.id.guard_rail_subscribe_now_button)
    private val closeButton: TextView = view.findViewById(R.id.guardrail_close_button)
    private val offerDetailsTextView: TextView = view.findViewById(R.id.guard_rail_offer_details_text_view)

    fun bind(guardrail: Guardrail) {
        headlineTextView.text = guardrail.headline

        // A null title hides the whole tier row. A non-null title shows it, with the premium icon
        // only for PaywallType.Premium and the pro icon for any other type, including null.
        guardrail.title?.let {
            tierTypeLayout.visibility = View.VISIBLE
            titleTextView.text = guardrail.title
            if (guardrail.paywallType == PaywallType.Premium) {
                tierTypeImageView.setImageResource(R.drawable.ic_hint_premium_icon)
            } else {
                tierTypeImageView.setImageResource(R.drawable.ic_hint_pro_icon)
            }
        } ?: run {
            tierTypeLayout.visibility = View.GONE
        }

        descriptionTextView.text = guardrail.description

        subscribeNowButton.text = guardrail.ctaTitle
        // Trial guardrails hide the offer details. Others hand the text view to
        // Utils.setupOfferDescription with the paywall type name, falling back to "Pro" when the
        // type is null.
        if (!guardrail.isFreeTrial) {
            Utils.setupOfferDescription(guardrail.paywallType?.name ?: "Pro", offerDetailsTextView)
        } else {
            offerDetailsTextView.visibility = View.GONE
        }

        // TIER_TYPE is reported as Premium's value only when the names match, so a null or any
        // other type is reported as Pro's value.
        val params: Map<String, String> = mapOf(
                TrackingEventParamKey.TIER_TYPE.value to if (guardrail.paywallType?.name == PaywallType.Premium.name) PaywallType.Premium.value else PaywallType.Pro.value,
                TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
                TrackingEventParamKey.LOCATION.value to guardrail.location.value,
                TrackingEventParamKey.GUARDRAIL_FREE_TRIAL_STATUS.value to Utils.getGuardrailFreeTrialStatus()
        )

        // Listeners are replaced on every bind, so a recycled holder acts on the guardrail it was
        // last bound to.
        subscribeNowButton.setOnClickListener {
            listener.onSubscribeNowButtonClicked(guardrail)
            CommonEventsTracker.logCustomEvent(itemView.context, "subscription_guardrail_selected_cta", params)
        }

        closeButton.setOnClickListener {
            listener.onCloseButtonClicked(guardrail)
            CommonEventsTracker.logCustomEvent(itemView.context, "subscription_guardrail_dismissed", params)
        }

        // Logged on each bind call, so rebinding the same row logs it again.
        CommonEventsTracker.logCustomEvent(itemView.context, "subscription_guardrail_viewed", params)
    }
}
