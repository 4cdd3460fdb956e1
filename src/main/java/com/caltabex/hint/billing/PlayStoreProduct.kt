/*
 * Links a plan to a Play Store product id, tier and platform.
 */
package com.caltabex.hint.billing

import androidx.annotation.Keep

@Keep
data class PlayStoreProduct(
    val productId: String,
    val tier: String,
    val platform: String
)
