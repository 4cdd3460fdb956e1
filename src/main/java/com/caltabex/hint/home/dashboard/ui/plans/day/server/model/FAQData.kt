package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

/**
 * List of question/answer pairs.
 *
 * Example:
 * [
 *     {
 *         "answer": "…",
 *         "question": "How to start this plan?"
 *     },
 *     …
 * ]
 */
class FAQData : ArrayList<FAQDataItem>()
