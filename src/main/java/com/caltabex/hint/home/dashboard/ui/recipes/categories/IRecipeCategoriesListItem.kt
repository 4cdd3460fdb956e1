/*
 * Common type for recipe categories rows, compared through IDiffCompare.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import com.caltabex.hint.common.ui.IDiffCompare

interface IRecipeCategoriesListItem : IDiffCompare
