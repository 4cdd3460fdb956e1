/*
 * Search result: nullable item list plus non-null SearchResultMeta metadata.
 */
package com.caltabex.hint.log.server.model

class FoodSearchResponse(val items: ArrayList<FoodSearchResponseItem>?, val metadata: SearchResultMeta)
