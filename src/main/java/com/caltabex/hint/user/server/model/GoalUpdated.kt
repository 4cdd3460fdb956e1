/*
 * Slimmer goal entry carrying only a name and a value, both nullable.
 */
package com.caltabex.hint.user.server.model

class GoalUpdated {
    val name: String?
    val value: Float?

    constructor(name: String?, value: Float?) {
        this.name = name
        this.value = value
    }
}
