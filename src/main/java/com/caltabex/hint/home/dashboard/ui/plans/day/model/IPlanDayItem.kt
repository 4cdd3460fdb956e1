/*
 * Common type for plan-day list rows, which diff through IDiffCompare.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

import com.caltabex.hint.common.ui.IDiffCompare

interface IPlanDayItem: IDiffCompare
