package com.caltabex.hint.billing

import androidx.annotation.Keep

@Keep
data class Offer(
    val offerId: String,
    val name: String,

    val description: String,
    //The type of discount
    val discountType: String?,
    //The discount value (amount or percentage, depending on the type)
    val discountValue: Double?,
    //The free trial period (if applicable)
    val freeTrialPeriod: Int?,
    //Any eligibility criteria for the offer
    val eligibilityCriteria: String?,
    //The available payment methods for the offer
    val paymentMethod: String,
    //The maximum number of redemptions of the offer
    val redeemLimit: Long,
    //The start and end dates for the offer
    val startDate: Long,
    val endDate: Long
)
