/*
 * Pairs a list of interests with health conditions mapped to string lists.
 */
package com.caltabex.hint.remoteconfig

class OnboardingValues(
    val interests: List<String>,
    val healthConditions: Map<String, List<String>>,
)
