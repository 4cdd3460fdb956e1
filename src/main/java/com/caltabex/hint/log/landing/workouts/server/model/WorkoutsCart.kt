/*
 * Holds a logged date as a Long and a non-null list of cart items.
 */
package com.caltabex.hint.log.landing.workouts.server.model

class WorkoutsCart(
    val loggedDate: Long,
    val workouts: List<WorkoutsCartItem>
)
