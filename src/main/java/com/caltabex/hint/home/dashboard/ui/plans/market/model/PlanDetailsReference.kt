/*
 * Plan details row for a reference person, with all four fields nullable. Any two such rows are
 * the same item.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDetailsReference(val referenceName: String?, val referenceJob: String?, val referenceQuote: String?, val referenceImageUrl: String?): IPlanDetailsItem {

    override fun areItemsSame(other: IDiffCompare): Boolean = other is PlanDetailsReference

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanDetailsReference
        // String equality with == is null-safe, so two nulls match and a null against text counts
        // as a change.
        return referenceName == newItem.referenceName
                && referenceJob == newItem.referenceJob
                && referenceQuote == newItem.referenceQuote
                && referenceImageUrl == newItem.referenceImageUrl
    }


}
