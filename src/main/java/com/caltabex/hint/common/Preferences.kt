/*
 * Persists small app state (onboarding and intro flags, the registered push token, a cached user
 * profile and several millisecond timestamps) in one private SharedPreferences file named
 * PREFS_ARC_ONE. Every accessor first goes through getDefaultSharedPreferences, which opens that
 * file on first use and reuses it afterwards. It then either reads with a default or writes
 * through an editor with apply(). Named helpers wrap the generic getPrefValue, getPrefString and
 * setPrefValue overloads with fixed keys, so callers can use either form for the same entry. The
 * notification-request check combines a stored timestamp with an interval from
 * FirebaseRemoteConfigManager.
 */
package com.caltabex.hint.common

import android.content.Context
import android.content.SharedPreferences
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.user.server.model.UserProfile
import com.google.gson.Gson

object Preferences {

    /**
     * These key strings are what is written to disk; changing one leaves earlier saved values
     * under the old key, and reads then fall back to their defaults.
     */
    private const val PREF_REGISTERED_FCM_TOKEN = "PREF_REGISTERED_FCM_TOKEN"
    private const val PREF_CREATE_RECIPE_INTRO_SHOWN = "PREF_CREATE_RECIPE_INTRO_SHOWN"
    private const val PREF_HINT_STORE_INTRO_SHOWN = "PREF_HINT_STORE_INTRO_SHOWN"
    private const val PREF_HINT_STORE_SUBSCRIBED_INTRO_SHOWN =
        "PREF_HINT_STORE_SUBSCRIBED_INTRO_SHOWN"
    private const val PREF_TUTORIAL_SHOWN = "PRETUTORIALS_DEMO"
    private const val PREF_SUCCESSFUL_LOGIN_TOAST_SHOWN = "SUCCESSFUL_LOGIN_TOAST_SHOWN"
    private const val USER_ID_TRACKED = "USER_ID_TRACKED"
    private const val LAST_NOTIFICATIONS_REQUESTED_TIME_IN_EPOCH =
        "LAST_NOTIFICATIONS_REQUESTED_TIME_IN_EPOCH"
    private const val LAST_SEEN_ONBOARDING_PAYWALL_ON_DATE =
        "last_seen_onboarding_paywall_on_date"
    private const val PREF_FREE_TRIAL_START_DATE =
        "PREF_FREE_TRIAL_START_DATE"
    private const val WORKOUT_GUARDRAIL_SEEN_TIME =
        "workoutGuardrailSeenTime"
    private const val PRO_WORKOUTS_BADGE_SEEN_TIME =
        "PRO_WORKOUTS_BADGE_SEEN_TIME"
    private const val USER_RECIPES_BADGE_SEEN_TIME =
        "USER_RECIPES_BADGE_SEEN_TIME"

    /**
     * Cached handle set once by getDefaultSharedPreferences; every later call reuses it regardless
     * of which Context is passed.
     */
    private lateinit var mSharedPrefs: SharedPreferences
    private fun getDefaultSharedPreferences(context: Context): SharedPreferences {
        if (!::mSharedPrefs.isInitialized) {
            mSharedPrefs =
                context.getSharedPreferences("PREFS_ARC_ONE", Context.MODE_PRIVATE)
        }
        return mSharedPrefs
    }

    /**
     * A null defValue becomes 0, so with the default argument an unset entry and a stored 0 read
     * the same.
     */
    fun getPrefValue(context: Context, key: String, defValue: Long? = null): Long {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getLong(key, defValue ?: 0L)
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a
     * following read in the same process already sees the new value.
     */
    fun setPrefValue(context: Context, key: String, value: Long) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putLong(key, value).apply()
    }

    /**
     * Absent keys read as false; the next overload lets the caller choose the default.
     */
    fun getPrefValue(context: Context, key: String): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(key, false)
    }

    fun getPrefValue(context: Context, key: String, defaultValue: Boolean): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(key, defaultValue)
    }

    fun setPrefValue(context: Context, key: String, value: Boolean) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putBoolean(key, value).apply()
    }

    /**
     * Returns an empty string, not null, when the key is absent.
     */
    fun getPrefString(context: Context, key: String): String? {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getString(key, "")
    }

    fun getPrefString(context: Context, key: String, defaultValue: String?): String? {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getString(key, defaultValue)
    }

    /**
     * Passing null removes the key, which is how clearUserProfileLocally works.
     */
    fun setPrefValue(context: Context, key: String, value: String?) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putString(key, value).apply()
    }

    /**
     * Always writes true; since the key is private, no method in this object resets it.
     */
    fun setTutorialShown(context: Context) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putBoolean(PREF_TUTORIAL_SHOWN, true).apply()
    }

    fun isTutorialShown(context: Context): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(PREF_TUTORIAL_SHOWN, false)
    }

    /**
     * Unlike the tutorial flag, this one can be set back to false by the caller.
     */
    fun setSuccessfulLoginToastShown(context: Context, value: Boolean) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putBoolean(PREF_SUCCESSFUL_LOGIN_TOAST_SHOWN, value).apply()
    }

    fun getSuccessfulLoginToastShown(context: Context): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(PREF_SUCCESSFUL_LOGIN_TOAST_SHOWN, false)
    }

    fun isHintStoreIntroShown(context: Context): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(PREF_HINT_STORE_INTRO_SHOWN, false)
    }

    fun setHintStoreIntroShown(context: Context) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putBoolean(PREF_HINT_STORE_INTRO_SHOWN, true).apply()
    }

    /**
     * Reads and writes the key named for the subscribed store intro, which is shared with
     * isPlanStartIntroShown.
     */
    fun  setPlanStartIntroShown(context: Context, isShown : Boolean) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putBoolean(PREF_HINT_STORE_SUBSCRIBED_INTRO_SHOWN, isShown).apply()
    }

    fun isPlanStartIntroShown(context: Context): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(PREF_HINT_STORE_SUBSCRIBED_INTRO_SHOWN, false)
    }

    fun isCreateRecipeIntroShown(context: Context): Boolean {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getBoolean(PREF_CREATE_RECIPE_INTRO_SHOWN, false)
    }

    fun setCreateRecipeIntroShown(context: Context, isShown : Boolean) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putBoolean(PREF_CREATE_RECIPE_INTRO_SHOWN, isShown).apply()
    }

    fun setFCMTokenRegistered(context: Context, token: String) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putString(PREF_REGISTERED_FCM_TOKEN, token).apply()
    }

    /**
     * Returns an empty string both when no token was ever stored and after
     * resetFCMTokenRegistered.
     */
    fun getRegisteredFCMToken(context: Context): String? {
        val preferences = getDefaultSharedPreferences(context)
        return preferences.getString(PREF_REGISTERED_FCM_TOKEN, "")
    }

    /**
     * Writes an empty string rather than removing the key, matching the empty default in
     * getRegisteredFCMToken.
     */
    fun resetFCMTokenRegistered(context: Context) {
        val preferences = getDefaultSharedPreferences(context)
        val prefs = preferences.edit()
        prefs.putString(PREF_REGISTERED_FCM_TOKEN, "").apply()
    }

    /**
     * Stored as Gson JSON under the literal key userProfile, which is shared with the two methods
     * below.
     */
    fun saveUserProfileLocally(context: Context, userProfile: UserProfile) {
        setPrefValue(context, "userProfile", Gson().toJson(userProfile))
    }

    /**
     * With no saved profile, getPrefString yields an empty string, for which Gson returns null;
     * malformed JSON would make Gson throw.
     */
    fun getUserProfileFromLocal(context: Context): UserProfile? {
        return Gson().fromJson(getPrefString(context, "userProfile"), UserProfile::class.java)
    }

    fun clearUserProfileLocally(context: Context) {
        setPrefValue(context, "userProfile", null)
    }

    fun isUserIdTracked(context: Context): Boolean {
            return getPrefValue(context, USER_ID_TRACKED, false)
    }

    fun setUserIdTracked(context: Context, value: Boolean) {
        setPrefValue(context, USER_ID_TRACKED, value)
    }

    fun setLastNotificationsRequestedTimeInEpoch(context: Context, value: Long) {
        setPrefValue(context, LAST_NOTIFICATIONS_REQUESTED_TIME_IN_EPOCH, value)
    }

    /**
     * This and the other Long set/get pairs store whatever epoch value the caller passes; each
     * getter reads 0 when nothing was saved.
     */
    fun setLastSeenOnboardingPaywallOnDate(context: Context, date: Long) {
        setPrefValue(context, LAST_SEEN_ONBOARDING_PAYWALL_ON_DATE, date)
    }

    fun getLastSeenOnboardingPaywallOnDate(context: Context): Long {
        return getPrefValue(context, LAST_SEEN_ONBOARDING_PAYWALL_ON_DATE, 0)
    }

    private fun getNotificationsRequestedTimeInEpoch(context: Context): Long {
        return getPrefValue(context, LAST_NOTIFICATIONS_REQUESTED_TIME_IN_EPOCH, 0)
    }

    /**
     * Compares elapsed milliseconds with the remote interval in days converted to milliseconds;
     * for a 3-day interval the threshold is 3 × 86,400,000 = 259,200,000 ms. If no request time
     * was ever stored, it reads 0, so elapsed is the whole current epoch time and the result is
     * true for any realistic interval. The check does not record the time, so callers must call
     * setLastNotificationsRequestedTimeInEpoch afterwards.
     */
    fun shouldRequestNotifications(context: Context): Boolean {
        val lastRequestedTime = getNotificationsRequestedTimeInEpoch(context)
        val currentTime = System.currentTimeMillis()
        return (currentTime - lastRequestedTime) > FirebaseRemoteConfigManager.getNotificationsRequestFrequencyInDays() * 24 * 60 * 60 *1000
    }

    fun setFreeTrialStartDate(context: Context, date: Long) {
        setPrefValue(context, PREF_FREE_TRIAL_START_DATE, date)
    }

    fun getFreeTrialStartDate(context: Context): Long {
        return getPrefValue(context, PREF_FREE_TRIAL_START_DATE, 0)
    }

    fun setWorkoutGuardrailSeenTime(context: Context, date: Long) {
        setPrefValue(context, WORKOUT_GUARDRAIL_SEEN_TIME, date)
    }

    fun getWorkoutGuardrailSeenTime(context: Context): Long {
        return getPrefValue(context, WORKOUT_GUARDRAIL_SEEN_TIME, 0)
    }

    fun setProWorkoutsBadgeSeenTime(context: Context, date: Long) {
        setPrefValue(context, PRO_WORKOUTS_BADGE_SEEN_TIME, date)
    }

    fun getProWorkoutsBadgeSeenTime(context: Context): Long {
        return getPrefValue(context, PRO_WORKOUTS_BADGE_SEEN_TIME, 0)
    }

    fun setMyRecipesBadgeSeenTime(context: Context, date: Long) {
        setPrefValue(context, USER_RECIPES_BADGE_SEEN_TIME, date)
    }

    fun getMyRecipesBadgeSeenTime(context: Context): Long {
        return getPrefValue(context, USER_RECIPES_BADGE_SEEN_TIME, 0)
    }

}
