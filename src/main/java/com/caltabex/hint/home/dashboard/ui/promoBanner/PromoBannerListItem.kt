/*
 * Holds the fields of one promo banner and tells the diff callback how to compare banners. Two
 * banners count as the same row when their titles match. Their contents are equal when the
 * subtitle, pill text, action, image URL and both colours match.
 */
package com.caltabex.hint.home.dashboard.ui.promoBanner

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem
import com.caltabex.hint.home.dashboard.server.model.PromoAction

class PromoBannerListItem (
    val title: String?,
    val subtitle: String?,
    val pillText: String?,
    val imageUrl: String?,
    val textColor: String?,
    val buttonColor: String?,
    val actionButton: PromoAction?,
) : IDiffCompare, IDashboardItem {

    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PromoBannerListItem && other.title == title
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        other as PromoBannerListItem
        return (subtitle == other.subtitle) && (pillText == other.pillText) && (actionButton == other.actionButton) && (imageUrl == other.imageUrl && (textColor == other.textColor) && (buttonColor == other.buttonColor))
    }
}
