package com.caltabex.hint.log.server.model

/**
 * Paging metadata of a search result: page size, total count, current page and extra info.
 */
class SearchResultMeta(val per: Int?, val total: Int?, val page: Int?, val misc: Misc?)
