/*
 * Marker type for plan details rows, adding nothing beyond IDiffCompare.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

interface IPlanDetailsItem: IDiffCompare
