/*
 * Holds a name-keyed goals map, which may itself be null.
 */
package com.caltabex.hint.user.server.model

class MacroNutrients {
    val goals: HashMap<String, Goal>?

    constructor(goals: HashMap<String, Goal>?) {
        this.goals = goals
    }
}
