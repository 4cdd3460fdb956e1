package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

/**
 *
 * Example:
 * {
 *     "profilePicture": "…",
 *     "biography": null,
 *     "experienceYears": 5.0,
 *     "specializations": [
 *         "Diet guidelines"
 *     ]
 * }
 */
data class ExpertProfile(
    val profilePicture: String,
    val biography: Any? = null,
    val experienceYears: Double,
    val specializations: List<String>
)
