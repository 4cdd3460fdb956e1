/*
 * Holds one page of ingredient hits, possibly null, with the search metadata.
 */
package com.caltabex.hint.home.dashboard.server

import com.caltabex.hint.log.server.model.SearchResultMeta

import java.util.ArrayList

class IngredientsSearchResponse(
        val items: ArrayList<IngredientsSearchResponseItem>?,
        val metadata: SearchResultMeta
)
