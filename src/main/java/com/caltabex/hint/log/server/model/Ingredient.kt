/*
 * Ingredient with nullable food group, string id and name.
 */
package com.caltabex.hint.log.server.model

class Ingredient(
    val foodGroup: String?,
    val id: String?,
    val name: String?
)
