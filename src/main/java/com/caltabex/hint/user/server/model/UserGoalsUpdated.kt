/*
 * Goal changes for one loggedDate as name-value pairs plus a macro split, all non-null.
 */
package com.caltabex.hint.user.server.model

class UserGoalsUpdated {
    val loggedDate: Long
    val goals: List<GoalUpdated>
    val macroDistribution: MacroDistribution

    constructor(loggedDate: Long, goals: List<GoalUpdated>, macroDistribution: MacroDistribution) {
        this.loggedDate = loggedDate
        this.goals = goals
        this.macroDistribution = macroDistribution
    }
}
