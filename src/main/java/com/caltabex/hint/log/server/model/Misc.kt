package com.caltabex.hint.log.server.model

/**
 * Single nullable field, so search may be absent.
 */
class Misc(
    val search: String?
)
