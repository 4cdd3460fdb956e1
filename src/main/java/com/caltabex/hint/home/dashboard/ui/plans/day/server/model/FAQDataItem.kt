/*
 * Holds one question and its answer; FAQData is a list of these.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class FAQDataItem(
    val answer: String,
    val question: String
)
