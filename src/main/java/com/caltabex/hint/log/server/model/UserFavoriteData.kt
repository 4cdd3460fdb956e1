package com.caltabex.hint.log.server.model

/**
 * Holds a user's favorite recipe together with its serving size and unit.
 */
class UserFavoriteData(val servingSize: Float, val recipeID: Long, val servingUnit: String)
