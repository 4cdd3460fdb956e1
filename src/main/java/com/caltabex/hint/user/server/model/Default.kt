/*
 * Pairs a name-keyed goals map with an optional Children that holds further goals.
 */
package com.caltabex.hint.user.server.model

class Default {
    val goals: HashMap<String, Goal>?
    val children: Children?

    constructor(goals: HashMap<String, Goal>?, children: Children?) {
        this.goals = goals
        this.children = children
    }
}
