/*
 * Turns Firebase Remote Config values into typed settings for the app: feature flags, numeric
 * limits, string lists and JSON-encoded maps and models. initialize must run first. It stores the
 * SharedPreferences handle, installs fetch settings and in-app XML defaults, starts one
 * fetch-and-activate, and registers a listener that activates each pushed update. The getters then
 * read the currently activated value synchronously through Firebase.remoteConfig and convert it
 * with asBoolean, asLong or asString. JSON strings are parsed with Gson into model classes or
 * string maps, and some membership checks are plain substring tests on the raw string.
 */
package com.caltabex.hint.remoteconfig

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.caltabex.hint.R
import com.caltabex.hint.common.GsonProvider
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * As a Kotlin object, this has one process-wide instance that owns the executor and the prefs
 * handle. Any getter that touches sharedPrefsGlobal throws UninitializedPropertyAccessException if
 * initialize has not run yet.
 */
object FirebaseRemoteConfigManager {

    private const val TAG = "FirebaseRemoteConfig"
    private const val NON_EXISTENT_VALUE = "default_value"

    private const val KEY_REMOTE_CONFIG_DASHBOARD_SECTIONS_OVERRIDE = "dashboard_sections_order_override"
    private const val KEY_REMOTE_CONFIG_DASHBOARD_GREETINGS_OVERRIDE =
        "dashboard_sections_greetings_override"
    private const val KEY_REMOTE_CONFIG_RECIPES_PAGE_FEATURED_ENABLED =
        "featured_recipes_in_recipes_page"
    private const val KEY_REMOTE_CONFIG_SEEK_SURVE_CONSTANT = "seek_survey_min_visit_count"
    private const val KEY_REMOTE_CONFIG_SEEK_SURVE_CONSTANT_V2 = "seek_survey_min_visit_count_v2"
    private const val KEY_REMOTE_CONFIG_FB_LOGIN_ENABLED = "fb_login_enabled"
    private const val KEY_REMOTE_CONFIG_HOME_PAGE_FEATURED_ENABLED = "featured_recipes_in_home_page"
    private const val KEY_REMOTE_CONFIG_HOME_PAGE_TUTORIAL_ENABLED = "first_time_intro_tutorial"
    private const val KEY_REMOTE_CONFIG_HOME_PAGE_FIRST_TIME_LOGGING_ENABLED =
        "first_time_intro_logging"
    private const val KEY_REMOTE_CONFIG_IN_APP_PURCHASE_TESTING_FLOW_ENABLED = "test_purchase_flow"
    private const val KEY_REMOTE_CONFIG_ENABLED_LOGIN_METHODS = "login_methods_enabled"
    private const val KEY_REMOTE_CONFIG_USER_PLAN_DAY_FUTURE_CALENDAR_LIMIT_DEBUG =
        "user_plan_day_future_calendar_limit_debug"
    private const val KEY_REMOTE_CONFIG_USER_PLAN_DAY_FUTURE_CALENDAR_LIMIT_PROD =
        "user_plan_day_future_calendar_limit_prod"
    private const val KEY_REMOTE_CONFIG_USER_SUBSCRIPTION_OFFERS_ELIGIBILITY_DEBUG =
        "eligible_for_offers_debug"
    private const val KEY_REMOTE_CONFIG_USER_SUBSCRIPTION_OFFERS_ELIGIBILITY =
        "eligible_for_offers_prod"
    private const val KEY_REMOTE_PROMOTE_PLAN_TAG_DEBUG = "promote_plan_tag_debug"
    private const val KEY_REMOTE_PROMOTE_PLAN_TAG = "promote_plan_tag_prod"
    private const val KEY_REMOTE_CONFIG_FREE_PLANS = "free_plan_ids"
    private const val ONBOARDING_PAYWALL_FREQUENCY_IN_DAYS = "onboarding_paywall_frequency_in_days"
    private const val ONBOARDING_VALUES = "onboarding_values"
    private const val PLAN_TAG_PAYWALL_MAP = "plan_tag_paywall_map"
    private const val SUBSCRIPTION_GUARDED_FEATURES = "sub_guarded_features"
    private const val BMI_THRESHOLDS = "bmi_thresholds"
    private const val TRACK_PURCHASE_ACTIONS = "track_purchase_actions"
    private const val CANCEL_RZP_SUBSCRIPTION_IMMEDIATELY = "cancel_rzp_subscription_immediately"
    private const val RZP_SUB_ELIGIBLE = "rzp_sub_eligible"
    private const val ALLOWED_PAYMENT_METHODS = "allowed_payment_methods"
    private const val GUARDRAIL_FREE_TRIAL_DURATION_IN_DAYS = "guardrail_free_trial_duration_in_days"
    private const val WORKOUT_DETAILS_GUARDRAIL_TIMEOUT_IN_MINS = "workout_details_guardrail_timeout_in_mins"
    private const val GUARDRAIL_FREE_TRIAL_ENABLED_FEATURES = "guardrail_free_trial_enabled_features"
    private const val KEY_REMOTE_CONFIG_SUBSCRIPTION_OPTIONS_ASCENDING_ORDER = "subscription_options_ascending_order"
    private const val NOTIFICATIONS_REQUEST_FREQUENCY_IN_DAYS = "notifications_request_frequency_in_days"
    private const val WEBENGAGE_ENABLED = "webengage_enabled"
    private const val WEBENGAGE_TRACKING_EVENTS = "webengage_tracking_events"
    private const val BLOG_TAGS_TITLE_MAP = "blog_tags_title_map"

    /**
     * The pool has five fixed threads and a queue bounded at 100 tasks. With the default rejection
     * policy, a submission made while all threads are busy and the queue is full fails with
     * RejectedExecutionException.
     */
    private const val MAX_THREADS = 5
    private const val QUEUE_DEPTH = 100

    private lateinit var sharedPrefsGlobal: SharedPreferences

    /**
     * Passing true makes the queue fair, so threads blocked on it are served in FIFO order.
     */
    private val blockingQueue: ArrayBlockingQueue<Runnable> =
        ArrayBlockingQueue(QUEUE_DEPTH, true)

    /**
     * Core and maximum size are both MAX_THREADS, so the pool never grows past five threads. The
     * 5000 ms keep-alive only applies to threads above the core size, which this pool never has.
     */
    private val executor: ExecutorService =
        ThreadPoolExecutor(
            MAX_THREADS,
            MAX_THREADS,
            5000,
            TimeUnit.MILLISECONDS,
            blockingQueue
        )

    /**
     * Call this once at startup, before any getter. It opens the private prefs file named
     * RemoteConfig and wires the fetch and real-time update paths.
     */
    fun initialize(context: Context) {
        val firebaseRemoteConfig = Firebase.remoteConfig
        val remoteConfigSettings = remoteConfigSettings {
            // A fetch made within 3600 seconds of the last successful fetch is answered from the
            // local cache instead of the server.
            minimumFetchIntervalInSeconds = 3600
        }
        val sharedPrefs: SharedPreferences =
            context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE)
        sharedPrefsGlobal = sharedPrefs
        // setConfigSettingsAsync and setDefaultsAsync return Tasks that are not awaited, so
        // fetchAndActivate is started without waiting for them to complete.
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)

        // The XML defaults are what getters return before any fetch activates, and for keys the
        // server does not define. A key missing from both sources reads as an empty string, false
        // or 0.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // This completion callback runs on the pool threads, not the main thread. task.result is
        // true when newly fetched values were activated and false when nothing new was activated.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(executor) { task ->
            if (task.isSuccessful) {
                Log.d(
                    TAG, "Config params updated: " + task.result
                )
            } else {
                Log.d(
                    TAG, "Config params update failed!"
                )
            }
        }

        // Real-time path: when the server pushes a change, the new values are fetched but stay
        // invisible to the getters until activate() completes.
        firebaseRemoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                Log.d(
                    TAG + "Updated",
                    "Updated keys: " + configUpdate.updatedKeys
                )
                // No executor is passed here, so this completion listener runs on the main thread.
                firebaseRemoteConfig.activate().addOnCompleteListener {
                    if (it.isSuccessful) {
                        Log.d(TAG + "Updated", "isSuccessful")
                    } else {
                        Log.d(TAG + "Updated", "Failed")
                    }
                }
            }

            // Errors are only logged. Getters keep returning the last activated values or the
            // defaults.
            override fun onError(error: FirebaseRemoteConfigException) {
                Log.w(
                    TAG + "Updated", "Config update error with code: " + error.code,
                    error
                )
            }
        })
    }

    /**
     * Parses the JSON value into CustomSectionsOverride with the shared GsonProvider instance. It
     * returns null when the value is empty or GsonProvider.gson is null. Malformed JSON makes Gson
     * throw JsonSyntaxException, which is not caught here.
     */
    @Deprecated(message = "Use the server fetch value for section order instead")
    fun getDashboardCustomOrdering(): CustomSectionsOverride? {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_DASHBOARD_SECTIONS_OVERRIDE, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val jsonString =
            Firebase.remoteConfig[KEY_REMOTE_CONFIG_DASHBOARD_SECTIONS_OVERRIDE].asString()
        return if (jsonString.isNotEmpty()) {
            GsonProvider.gson?.fromJson(jsonString, CustomSectionsOverride::class.java)
        } else {
            null
        }
    }

    /**
     * Returns the raw remote string, which is empty when neither the server nor the defaults
     * define the key.
     */
    fun getDashboardGreetingsOverride(): String {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_DASHBOARD_GREETINGS_OVERRIDE, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_DASHBOARD_GREETINGS_OVERRIDE].asString()
    }

    @Deprecated(message = "USE getSeekSurveyMinFeatureVisitCountV2() Method Instead")
    fun getSeekSurveyMinFeatureVisitCount(): Long {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_SEEK_SURVE_CONSTANT, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        // asLong throws IllegalArgumentException when the stored string cannot be read as a long.
        // asBoolean in the sibling getters throws the same way for values it cannot read as a
        // boolean.
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_SEEK_SURVE_CONSTANT].asLong()
    }

    fun getFBLoginEnabledFlag(): Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_FB_LOGIN_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_FB_LOGIN_ENABLED].asBoolean()
    }

    fun getHomePageFeaturedRecipesEnabled(): Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_HOME_PAGE_FEATURED_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_HOME_PAGE_FEATURED_ENABLED].asBoolean()
    }

    fun getRecipesPageFeaturedRecipesEnabled(): Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_RECIPES_PAGE_FEATURED_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_RECIPES_PAGE_FEATURED_ENABLED].asBoolean()
    }

    @Deprecated(message = "this method is no longer required")
    fun getHomePageTutorialEnabled(): Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_HOME_PAGE_TUTORIAL_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_HOME_PAGE_TUTORIAL_ENABLED].asBoolean()
    }

    fun getHomePageFirstTimeLoggingEnabled(): Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_HOME_PAGE_FIRST_TIME_LOGGING_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_HOME_PAGE_FIRST_TIME_LOGGING_ENABLED].asBoolean()
    }

    fun getInAppPurchaseTestingFlowEnabled(): Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_IN_APP_PURCHASE_TESTING_FLOW_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        Firebase.remoteConfig[KEY_REMOTE_CONFIG_IN_APP_PURCHASE_TESTING_FLOW_ENABLED].asBoolean()
        // The testing flow is always disabled, whatever the remote value says
        return false
    }

    /**
     * The result comes from the prod key. asLong().toInt() keeps only the low 32 bits, so
     * 4294967297 would become 1.
     */
    fun getNumberOfUserPlanFutureDays(): Int {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_USER_PLAN_DAY_FUTURE_CALENDAR_LIMIT_DEBUG,
            NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_USER_PLAN_DAY_FUTURE_CALENDAR_LIMIT_PROD].asLong().toInt()
    }

    /**
     * Reads the prod offers key and narrows it to Int the same way, so values must stay within Int
     * range.
     */
    fun getUserOfferEligibility(): Int {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_USER_SUBSCRIPTION_OFFERS_ELIGIBILITY_DEBUG,
            NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_USER_SUBSCRIPTION_OFFERS_ELIGIBILITY].asLong().toInt()
    }

    fun getSeekSurveyMinFeatureVisitCountV2(): Int {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_SEEK_SURVE_CONSTANT_V2, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig = !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_SEEK_SURVE_CONSTANT_V2].asLong().toInt()
    }

    /**
     * This is a substring test on the raw value, not a JSON parse. ["email","phone"] gives true,
     * while an empty or undefined value gives false.
     */
    fun isPhoneLoginEnabled(): Boolean {
        val jsonValue = Firebase.remoteConfig[KEY_REMOTE_CONFIG_ENABLED_LOGIN_METHODS].asString()
        return if(jsonValue.contains("phone")) true else false
    }

    /**
     * Returns the plan tag as a plain string, or an empty string when the key is undefined
     * everywhere.
     */
    fun getPromotePlanTag(): String {
        sharedPrefsGlobal.getString(
            KEY_REMOTE_PROMOTE_PLAN_TAG_DEBUG, NON_EXISTENT_VALUE
        )
        return Firebase.remoteConfig[KEY_REMOTE_PROMOTE_PLAN_TAG].asString()
    }

    /**
     * An empty value short-circuits to false without parsing. Otherwise the JSON is parsed into
     * FreePlans and planId must equal one list element exactly. A null Gson, a null parse result
     * or a null list all yield false.
     */
    fun isPlanFree(planId: String): Boolean {
        val jsonValue = Firebase.remoteConfig[KEY_REMOTE_CONFIG_FREE_PLANS].asString()
        return if(jsonValue.isEmpty()) false else {
            return jsonValue.let {
                val gson = GsonProvider.gson
                val freePlans = gson?.fromJson(it, FreePlans::class.java)
                freePlans?.freePlanIds?.contains(planId) ?: false
            }
        }
    }

    /**
     * The day count is narrowed from Long to Int, so the value must fit in Int range.
     */
    fun getOnboardingPaywallFrequencyInDays(): Int {
        val cachedValue = sharedPrefsGlobal.getString(
            ONBOARDING_PAYWALL_FREQUENCY_IN_DAYS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[ONBOARDING_PAYWALL_FREQUENCY_IN_DAYS].asLong().toInt()
    }

    /**
     * Unlike most numeric getters, this one keeps the full Long.
     */
    fun getNotificationsRequestFrequencyInDays(): Long {
        val cachedValue = sharedPrefsGlobal.getString(
            NOTIFICATIONS_REQUEST_FREQUENCY_IN_DAYS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[NOTIFICATIONS_REQUEST_FREQUENCY_IN_DAYS].asLong()
    }

    /**
     * Follows the same parse rules as getDashboardCustomOrdering: an empty value or a null
     * GsonProvider.gson gives null, and malformed JSON throws.
     */
    fun getOnBoardingValues() : OnboardingValues? {
        val cachedValue = sharedPrefsGlobal.getString(
            ONBOARDING_VALUES, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val jsonString =
            Firebase.remoteConfig[ONBOARDING_VALUES].asString()
        return if (jsonString.isNotEmpty()) {
            GsonProvider.gson?.fromJson(jsonString, OnboardingValues::class.java)
        } else {
            null
        }
    }

    /**
     * An empty value gives an empty map. Otherwise the value must be a flat JSON object, and
     * {"pro":"paywall_a"} yields a one-entry map from pro to paywall_a.
     */
    fun getPlanTagPaywallMap(): Map<String, String>  {
        val cachedValue = sharedPrefsGlobal.getString(
            PLAN_TAG_PAYWALL_MAP, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val r =  Firebase.remoteConfig[PLAN_TAG_PAYWALL_MAP].asString()
        var result : Map<String, String> = mapOf()
        if(r.isNotEmpty()){
            result = convertJsonToMap(r)
        }
        return result
    }

    /**
     * Uses a fresh Gson rather than GsonProvider. The anonymous TypeToken subclass keeps the
     * Map<String, String> type argument that a class literal would lose to erasure. Numbers and
     * booleans in the JSON come back as their text, so 18.5 becomes "18.5". A nested object or
     * array, or malformed input, makes fromJson throw.
     */
    private fun convertJsonToMap(jsonString: String): Map<String, String> {
        val gsonLocal = Gson()
        val type = object : TypeToken<Map<String, String>>() {}.type
        return gsonLocal.fromJson(jsonString, type)
    }

    /**
     * Returns the flag through asBoolean, which throws for a value it cannot read as a boolean.
     */
    fun isSubscriptionOptionsInAscendingOrder() : Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            KEY_REMOTE_CONFIG_SUBSCRIPTION_OPTIONS_ASCENDING_ORDER, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[KEY_REMOTE_CONFIG_SUBSCRIPTION_OPTIONS_ASCENDING_ORDER].asBoolean()
    }

    /**
     * Returns the activated boolean directly; before any fetch, the XML default applies.
     */
    fun shouldTrackPurchaseActions() : Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            TRACK_PURCHASE_ACTIONS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[TRACK_PURCHASE_ACTIONS].asBoolean()
    }

    /**
     * Returns the numeric value narrowed to Int with the same low-32-bit truncation as the other
     * Int getters.
     */
    fun getRzpSubEligible(): Int {
        val cachedValue = sharedPrefsGlobal.getString(
            RZP_SUB_ELIGIBLE, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[RZP_SUB_ELIGIBLE].asLong().toInt()
    }

    /**
     * Returns the activated boolean as is; an undefined key reads as false.
     */
    fun shouldCancelRzpSubscriptionImmediately() : Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            CANCEL_RZP_SUBSCRIPTION_IMMEDIATELY, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[CANCEL_RZP_SUBSCRIPTION_IMMEDIATELY].asBoolean()
    }

    /**
     * Parses the value into AllowedPaymentMethods. An empty value, a null Gson, a null object or a
     * null list each collapse to an empty list.
     */
    fun getAllowedPaymentMethods(): List<String> {
        val cachedValue = sharedPrefsGlobal.getString(
            ALLOWED_PAYMENT_METHODS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val r =  Firebase.remoteConfig[ALLOWED_PAYMENT_METHODS].asString()
        var result : List<String> = listOf()
        if(r.isNotEmpty()){
            val allowedPaymentMethods = GsonProvider.gson?.fromJson(r, AllowedPaymentMethods::class.java)
            result = allowedPaymentMethods?.paymentMethods ?: listOf()
        }
        return result
    }

    /**
     * Returns the raw string, or an empty string when the value is empty. Callers test it by
     * substring, not by parsed entries.
     */
    private fun subscriptionGuardedFeatures(): String {
        val cachedValue = sharedPrefsGlobal.getString(
            SUBSCRIPTION_GUARDED_FEATURES, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val r =  Firebase.remoteConfig[SUBSCRIPTION_GUARDED_FEATURES].asString()
        var result  = ""
        if(r.isNotEmpty()){
            result = r
        }
        return result
    }

    /**
     * Uses substring matching, so a feature matches if its text appears anywhere in the raw value,
     * including inside a longer listed name. An empty feature always returns true, because every
     * string contains the empty string.
     */
    fun isGuardrailEnabled(feature: String) : Boolean {
        return subscriptionGuardedFeatures().contains(feature)
    }

    /**
     * Works the same way as subscriptionGuardedFeatures, but for the free-trial feature key.
     */
    private fun guardrailWithFreeTrialEnabledFeatures(): String {
        val cachedValue = sharedPrefsGlobal.getString(
            GUARDRAIL_FREE_TRIAL_ENABLED_FEATURES, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val r =  Firebase.remoteConfig[GUARDRAIL_FREE_TRIAL_ENABLED_FEATURES].asString()
        var result  = ""
        if(r.isNotEmpty()){
            result = r
        }
        return result
    }

    /**
     * Follows the same substring rules as isGuardrailEnabled, including true for an empty feature.
     */
    fun isGuardrailWithFreeTrialEnabled(feature: String) : Boolean {
        return guardrailWithFreeTrialEnabledFeatures().contains(feature)
    }

    /**
     * The trial length in days is narrowed to Int.
     */
    fun getGuardrailFreeTrialDuration() : Int {
        val cachedValue = sharedPrefsGlobal.getString(
            GUARDRAIL_FREE_TRIAL_DURATION_IN_DAYS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[GUARDRAIL_FREE_TRIAL_DURATION_IN_DAYS].asLong().toInt()
    }

    /**
     * The timeout in minutes is narrowed to Int. A non-numeric value throws
     * IllegalArgumentException from asLong.
     */
    fun getWorkoutGuardrailTimeoutInMins() : Int {
        val cachedValue = sharedPrefsGlobal.getString(
            WORKOUT_DETAILS_GUARDRAIL_TIMEOUT_IN_MINS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[WORKOUT_DETAILS_GUARDRAIL_TIMEOUT_IN_MINS].asLong().toInt()
    }

    /**
     * Builds the map through convertJsonToMap. Numeric thresholds in the JSON therefore arrive as
     * strings, so callers must parse them before comparing.
     */
    fun getBMIThresholds() : Map<String, String> {
        val cachedValue = sharedPrefsGlobal.getString(
            BMI_THRESHOLDS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val r =  Firebase.remoteConfig[BMI_THRESHOLDS].asString()
        var result : Map<String, String> = mapOf()
        if(r.isNotEmpty()){
            result = convertJsonToMap(r)
        }
        return result
    }

    /**
     * Parses the whole map on each call and looks up the tag with exact key equality. An unknown
     * tag or an empty value gives an empty string.
     */
    fun getTitleForBlog(tag: String) : String {
        val cachedValue = sharedPrefsGlobal.getString(
            BLOG_TAGS_TITLE_MAP, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        val r =  Firebase.remoteConfig[BLOG_TAGS_TITLE_MAP].asString()
        var result = ""
        if(r.isNotEmpty()) {
            val tagTitleMap = convertJsonToMap(r)
            result = tagTitleMap[tag] ?: ""
        }
        return result
    }

    /**
     * Returns the activated boolean; an undefined key reads as false.
     */
    fun isWebengageEnabled() : Boolean {
        val cachedValue = sharedPrefsGlobal.getString(
            WEBENGAGE_ENABLED, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[WEBENGAGE_ENABLED].asBoolean()
    }

    /**
     * Returns the raw events string with no parsing, which is empty when the key is undefined.
     */
    private fun webengageTrackingEvents() : String {
        val cachedValue = sharedPrefsGlobal.getString(
            WEBENGAGE_TRACKING_EVENTS, NON_EXISTENT_VALUE
        )
        val isRefreshedFromRemoteConfig =
            !cachedValue.equals(NON_EXISTENT_VALUE, false)
        return Firebase.remoteConfig[WEBENGAGE_TRACKING_EVENTS].asString()
    }

    /**
     * Uses substring matching on the raw value. With "open,buy", the event "buy" returns true, and
     * so does "op" or an empty name.
     */
    fun canTrackEvent(eventName: String) : Boolean {
        return webengageTrackingEvents().contains(eventName)
    }

}
