/*
 * Holds one paywall benefit's icon name, title and text as a Parcelable value.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubscriptionBenefit(val iconName: String, val title: String, val benefitText: String) :
    Parcelable
