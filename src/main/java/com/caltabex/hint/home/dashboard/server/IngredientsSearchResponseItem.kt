/*
 * One ingredient hit, and any of its fields may be null.
 */
package com.caltabex.hint.home.dashboard.server

class IngredientsSearchResponseItem(
        val id: String?,
        val foodGroup: String?,
        val name: String?
)
