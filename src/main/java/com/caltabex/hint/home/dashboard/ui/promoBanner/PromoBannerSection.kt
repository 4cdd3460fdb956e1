package com.caltabex.hint.home.dashboard.ui.promoBanner

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class PromoBannerSection (val banners: List<PromoBannerListItem>) : IDiffCompare, IDashboardItem {

    /**
     * Any two sections match, and contents are reported equal only when their banners are equal,
     * so diffing flags the section as changed when the banners differ.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PromoBannerSection
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return other is PromoBannerSection && other.banners == banners
    }

}
