/*
 * Tracks how often two summary screens were opened, plus a per-user freeze flag, all in
 * Preferences, and decides from them whether the seek survey may launch. The log functions raise a
 * counter. shouldLaunchSeekSurvey compares the food-logged counter with a remote config minimum
 * unless the freeze flag is set. onApplicationResumed drops any stored flag value that
 * freezeSeekSurvey would not have written.
 */
package com.caltabex.hint.questionnaire.survey

import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager

object SurveyConditionsValidationManager {
    private const val DIET_SUMMARY_VISIT_KEY = "diet_summary_visit_count"
    private const val FOOD_LOGGED_SUCCESSFULLY_SUMMARY_VISIT_KEY = "food_logged_successfully_summary_visit_count"
    private const val FREEZE_SEEK_SURVEY_FOR_USER_KEY = "FREEZE_SEEK_SURVEY_FOR_USER_KEY"

    /**
     * Adds one, or writes countToSet, only while the stored count is below 5; e.g. a stored 4
     * becomes 5 and every later call leaves 5 unchanged.
     */
    fun logLaunch(key: String, countToSet: Long? = null) {
        val diet_visit_count = Preferences.getPrefValue(Hint.applicationContext, key, 0L)
        if (diet_visit_count < 5L) {
            Preferences.setPrefValue(Hint.applicationContext, key, countToSet ?: (diet_visit_count + 1))
        }
    }

    fun logDietSummaryLaunch() {
        logLaunch(DIET_SUMMARY_VISIT_KEY)
    }

    fun logFoodLoggedSummaryLaunch() {
        logLaunch(FOOD_LOGGED_SUCCESSFULLY_SUMMARY_VISIT_KEY)
    }

    fun shouldLaunchSeekSurvey(): Boolean {
        if (isSeekSurveyFrozen()) {
            // Deliberately Freezed on this - don't launch
            return false
        } else {
            // Not Freezed by this manager
            val minVisitCount = FirebaseRemoteConfigManager.getSeekSurveyMinFeatureVisitCountV2()
            // Requires the remote config minimum to be non-null, since !! throws otherwise; e.g.
            // with a minimum of 3 the survey may launch once the food-logged counter reaches 3.
            return Preferences.getPrefValue(Hint.applicationContext, FOOD_LOGGED_SUCCESSFULLY_SUMMARY_VISIT_KEY, 0L) >= minVisitCount!!
        }
    }

    fun freezeSeekSurvey() {
        Preferences.setPrefValue(Hint.applicationContext, FREEZE_SEEK_SURVEY_FOR_USER_KEY, "47")

    }

    fun unFreezeSeekSurvey() {
        Preferences.setPrefValue(Hint.applicationContext, FREEZE_SEEK_SURVEY_FOR_USER_KEY, "") // Just clear it

    }

    /**
     * returns if the indicator key is present and contains non-empty string
     */
    private fun isSeekSurveyFrozen(): Boolean {
        val freezeReason = Preferences.getPrefString(Hint.applicationContext, FREEZE_SEEK_SURVEY_FOR_USER_KEY)
        return !freezeReason.isNullOrEmpty()
    }

    fun onApplicationResumed() {
        // Clears any freeze whose value differs from the one set by freezeSeekSurvey
        if (isSeekSurveyFrozen() && Preferences.getPrefString(Hint.applicationContext, FREEZE_SEEK_SURVEY_FOR_USER_KEY) != "47") {
            unFreezeSeekSurvey()
        }
    }
}
