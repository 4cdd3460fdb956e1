/*
 * Builds the Guardrail objects that gated screens show, choosing localized title, badge,
 * description and button text for a paywall type and a screen location. The two public companion
 * functions always ask for the Pro type and hand off to one of two private builders:
 * getGuardrailList uses the plain builder, and getGuardrailWithFreeTrial uses the trial-aware one.
 * Both builders match on a (paywall type, location) pair and read strings from
 * Hint.applicationContext each time they are called. No state is kept between calls, so the
 * functions can be called in any order.
 */
package com.caltabex.hint.guardrail

import android.util.Log
import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType

class GuardrailFactory {
    companion object {
        /**
         * Returns a list that holds exactly one entry, the Pro guardrail for the given location.
         * Premium guardrails are never added here, even though createGuardrails has branches for
         * them.
         */
        fun getGuardrailList(presentingLocation: GuardrailFeatureLocation): ArrayList<Guardrail> {
            val guardrails = ArrayList<Guardrail>()
            guardrails.add(createGuardrails(PaywallType.Pro, presentingLocation))
            return guardrails
        }

        /**
         * Passes remainingFreeTrialDays through as daysLeft, so callers must use the builder's
         * encoding: -1 means not started, 0 means ended, and any other value is shown as days
         * remaining. originalFreeTrialDays reaches the text only in the not-started case.
         */
        fun getGuardrailWithFreeTrial(
            presentingLocation: GuardrailFeatureLocation,
            originalFreeTrialDays: Int,
            remainingFreeTrialDays: Int
        ): Guardrail {
            return createGuardrailWithFreeTrial(PaywallType.Pro, presentingLocation, originalFreeTrialDays, remainingFreeTrialDays)
        }

        // daysLeft: -1 means the trial has not started yet, 0 means it has ended
        private fun createGuardrailWithFreeTrial(
            paywallType: PaywallType,
            presentingLocation: GuardrailFeatureLocation,
            originalTrialDays: Int,
            daysLeft: Int,
        ): Guardrail {
            // title, desc and button are vals with no initializer, so every branch below must
            // assign each of them exactly once or the code will not compile. Any new branch has to
            // set all three.
            val title: String
            val desc: String
            val button: String
            // Pair is a data class, so each branch matches by value equality on both members. Only
            // Pro with the three known locations is handled, and every other pair falls to the
            // else branch.
            when (Pair(paywallType, presentingLocation)) {
                Pair(first = PaywallType.Pro, second = GuardrailFeatureLocation.EDIT_GOALS) -> {
                    // For example, daysLeft 5 takes the else branch and the headline is formatted
                    // with "5". A value of -1 takes the not-started branch, which formats the
                    // location title and the original trial length instead of a day count.
                    when (daysLeft) {
                        0 -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_ended_guardrail_pro_headline
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.edit_goals_free_trial_ended_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.subscribe_now)
                        }
                        -1 -> {
                            // This headline gets two format arguments in this order: the screen's
                            // display title from GuardrailFeatureLocation.title, then the trial
                            // length as text, such as "7" for originalTrialDays 7.
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_guardrail_pro_headline,
                                GuardrailFeatureLocation.title(presentingLocation),
                                originalTrialDays.toString(),
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.edit_goals_free_trial_guardrail_pro_desc,
                            )
                            // Only the not-started case offers to start a trial. The ended and
                            // running cases both ask the user to subscribe.
                            button = Hint.applicationContext.getString(R.string.start_your_free_trial)
                        }
                        else -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_days_left_guardrail_pro_headline,
                                daysLeft.toString()
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.edit_goals_free_trial_days_left_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.subscribe_now)
                        }
                    }
                }
                // This uses the same three-way split on daysLeft as EDIT_GOALS, and the headlines
                // and buttons are shared. Only the description strings are specific to the diet
                // summary screen.
                Pair(first = PaywallType.Pro, second = GuardrailFeatureLocation.DIET_SUMMARY) -> {
                    when (daysLeft) {
                        0 -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_ended_guardrail_pro_headline
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.diet_summary_free_trial_ended_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.subscribe_now)
                        }
                        -1 -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_guardrail_pro_headline,
                                GuardrailFeatureLocation.title(presentingLocation),
                                originalTrialDays.toString(),
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.diet_summary_free_trial_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.start_your_free_trial)
                        }
                        else -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_days_left_guardrail_pro_headline,
                                daysLeft.toString()
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.diet_summary_free_trial_days_left_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.subscribe_now)
                        }
                    }
                }
                // This has the same structure again, with descriptions specific to the workouts
                // screen. The shared headline and button resources mean a wording change there
                // affects all three locations.
                Pair(first = PaywallType.Pro, second = GuardrailFeatureLocation.PRO_WORKOUTS) -> {
                    when (daysLeft) {
                        0 -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_ended_guardrail_pro_headline,
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.pro_workouts_free_trial_ended_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.subscribe_now)
                        }
                        -1 -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_guardrail_pro_headline,
                                GuardrailFeatureLocation.title(presentingLocation),
                                originalTrialDays.toString(),
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.pro_workouts_free_trial_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.start_your_free_trial)
                        }
                        else -> {
                            title = Hint.applicationContext.getString(
                                R.string.free_trial_days_left_guardrail_pro_headline,
                                daysLeft.toString(),
                            )
                            desc = Hint.applicationContext.getString(
                                R.string.pro_workouts_free_trial_days_left_guardrail_pro_desc,
                            )
                            button = Hint.applicationContext.getString(R.string.subscribe_now)
                        }
                    }
                }
                else -> {
                    // An unsupported pair is only logged at info level. A Guardrail is still
                    // returned, with an empty title, description and button, so callers get no
                    // exception.
                    Log.i("GuardrailFactory", "Unsupported guardrail: $paywallType, $presentingLocation")
                    title = ""
                    desc = ""
                    button = ""
                }
            }
            // The badge is null for every trial guardrail. The subtitle literal is the same for
            // every result and is not localized. Only this builder passes the trailing true;
            // createGuardrails leaves that argument out.
            return Guardrail(
                title,
                null,
                desc,
                button,
                "Get the most out of your diet",
                paywallType,
                presentingLocation,
                true,
            )
        }

        /**
         * Builds the non-trial guardrail. Every branch sets a badge string naming the tier and
         * uses the subscribe button text, so only the headline and description vary by location.
         */
        private fun createGuardrails(
            paywallType: PaywallType,
            presentingLocation: GuardrailFeatureLocation,
        ): Guardrail {
            val title: String
            val badge: String?
            val desc: String
            val button: String
            // Six pairs are matched, one for each combination of Pro or Premium with each of the
            // three locations. As in the trial builder, every branch must assign all four vals.
            when (Pair(paywallType, presentingLocation)) {
                Pair(first = PaywallType.Pro, second = GuardrailFeatureLocation.DIET_SUMMARY) -> {
                    title = Hint.applicationContext.getString(R.string.diet_summary_guardrail_pro_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_pro)
                    desc = Hint.applicationContext.getString(R.string.diet_summary_guardrail_pro_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
                Pair(first = PaywallType.Premium, second = GuardrailFeatureLocation.DIET_SUMMARY) -> {
                    title = Hint.applicationContext.getString(R.string.diet_summary_guardrail_premium_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_premium)
                    desc = Hint.applicationContext.getString(R.string.diet_summary_guardrail_premium_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
                Pair(first = PaywallType.Pro, second = GuardrailFeatureLocation.EDIT_GOALS) -> {
                    title = Hint.applicationContext.getString(R.string.edit_goals_guardrail_pro_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_pro)
                    desc = Hint.applicationContext.getString(R.string.edit_goals_guardrail_pro_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
                Pair(first = PaywallType.Premium, second = GuardrailFeatureLocation.EDIT_GOALS) -> {
                    title = Hint.applicationContext.getString(R.string.edit_goals_guardrail_premium_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_premium)
                    desc = Hint.applicationContext.getString(R.string.edit_goals_guardrail_premium_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
                Pair(first = PaywallType.Pro, second = GuardrailFeatureLocation.PRO_WORKOUTS) -> {
                    title = Hint.applicationContext.getString(R.string.pro_workouts_guardrail_pro_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_pro)
                    desc = Hint.applicationContext.getString(R.string.pro_workouts_guardrail_pro_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
                Pair(first = PaywallType.Premium, second = GuardrailFeatureLocation.PRO_WORKOUTS) -> {
                    title = Hint.applicationContext.getString(R.string.pro_workouts_guardrail_premium_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_premium)
                    desc = Hint.applicationContext.getString(R.string.pro_workouts_guardrail_premium_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
                else -> {
                    // Any other pair falls back to the Pro diet summary text and the Pro badge.
                    // The returned Guardrail still carries the requested paywallType and
                    // presentingLocation, so its text may not match those stored values.
                    title = Hint.applicationContext.getString(R.string.diet_summary_guardrail_pro_headline)
                    badge = Hint.applicationContext.getString(R.string.hint_pro)
                    desc = Hint.applicationContext.getString(R.string.diet_summary_guardrail_pro_desc)
                    button = Hint.applicationContext.getString(R.string.subscribe_now)
                }
            }
            // This uses the same constant subtitle as the trial builder, and its final argument is
            // left out, unlike the trial builder's trailing true.
            return Guardrail(
                title,
                badge,
                desc,
                button,
                "Get the most out of your diet",
                paywallType,
                presentingLocation,
            )
        }
    }
}
