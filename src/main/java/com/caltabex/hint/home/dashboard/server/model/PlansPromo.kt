/*
 * Describes a promo banner through text, an image, colors given as strings and a PromoAction;
 * every field is nullable.
 */
package com.caltabex.hint.home.dashboard.server.model

data class PlansPromo (
    val title : String?,
    val subtitle : String?,
    val pillText : String?,
    val imageUrl: String?,
    val textColor : String?,
    val action: PromoAction?,
    val buttonColor: String?
)
