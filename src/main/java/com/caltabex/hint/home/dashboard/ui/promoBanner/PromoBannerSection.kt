package com.caltabex.hint.home.dashboard.ui.promoBanner

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class PromoBannerSection (val banners: List<PromoBannerListItem>) : IDiffCompare, IDashboardItem {

    /**
     * Any two sections match and always report equal contents, so diffing never flags the section
     * as changed.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PromoBannerSection
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return true
    }

}
