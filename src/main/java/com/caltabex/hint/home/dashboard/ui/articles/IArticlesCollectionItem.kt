/*
 * Marker type for diffable article collections, implemented by ArticlesSection and adding no
 * members.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import com.caltabex.hint.common.ui.IDiffCompare

interface IArticlesCollectionItem : IDiffCompare {
}
