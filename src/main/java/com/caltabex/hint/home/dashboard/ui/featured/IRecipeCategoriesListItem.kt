package com.caltabex.hint.home.dashboard.ui.featured

import com.caltabex.hint.common.ui.IDiffCompare

/**
 * Common type for entries of the recipe categories list, compared through diffing.
 */
interface IRecipeCategoriesListItem : IDiffCompare
