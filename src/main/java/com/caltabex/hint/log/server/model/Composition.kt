/*
 * Mutable holder pairing an optional ingredient with a nullable quantity and unit.
 */
package com.caltabex.hint.log.server.model

data class Composition(
    var ingredient: Ingredient?,
    var quantity: Double?,
    var unit: String?
)
