/*
 * Holds an expert's name, email, status text and nested ExpertProfile.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class AssignedExpertInfo(
    val firstName: String,
    val lastName: String,
    val email: String,
    val profile: ExpertProfile,
    val status: String
)
