package com.caltabex.hint.home.dashboard.model

import com.caltabex.hint.common.ui.IDiffCompare

/**
 * Common interface for objects available for display on the Home Dashboard.
 *
 */
interface IDashboardItem : IDiffCompare
