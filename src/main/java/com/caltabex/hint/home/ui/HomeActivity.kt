/*
 * Hosts the app's main screen: a bottom navigation bar that swaps dashboard, recipes/search, plans
 * and settings fragments into one container, plus a floating button that opens a popup of food-log
 * shortcuts. onCreate waits until PurchasesManager has purchasable SKUs, loading them if needed,
 * before setupUI wires listeners, registers the local broadcast receiver and picks the default
 * tab. Tab selections reach handleBottomNavMenuIdSelected through the bar's item-selected
 * listener, and broadcasts, the plan-status callback and intent extras steer the screen by
 * selecting a tab or replacing the container fragment. onResume and onPause pair a default network
 * callback that raises a NoConnectionFragment when the network is lost.
 */
package com.caltabex.hint.home.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.DeeplinkManager
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.NoConnectionFragment
import com.caltabex.hint.home.dashboard.server.DashboardDataManager
import com.caltabex.hint.home.dashboard.ui.DashboardFragment
import com.caltabex.hint.home.dashboard.ui.DashboardViewModel
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.home.dashboard.ui.plans.day.PlanDayParentFragment
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketFragment
import com.caltabex.hint.home.dashboard.ui.plans.status.IUserPlanStatusListener
import com.caltabex.hint.home.dashboard.ui.plans.status.SubscriptionAndPlanStatus
import com.caltabex.hint.home.dashboard.ui.plans.status.UserPlanStatusFragment
import com.caltabex.hint.home.dashboard.ui.plans.tiers.SubscriptionTiersFragment
import com.caltabex.hint.home.dashboard.ui.recipes.RecipesLandingFragment
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.settings.ui.FoodLogOptionsActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.notifications.NotificationsRequestActivity
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.search.ui.FoodSearchFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.messaging.FirebaseMessaging
import com.skydoves.transformationlayout.TransformationLayout

/**
 * navigateToTab and handlePlanStatus are the entry points of the two implemented interfaces; the
 * first changes the selected bottom-bar item, the second replaces whatever sits in
 * home_activity_fragment_container.
 */
class HomeActivity : AppCompatActivity(), INavigateToTabListener, IUserPlanStatusListener {
    /**
     * Created on the first FAB tap inside setupUI and kept for the activity's life. It stays null
     * until then, which is why every popup helper reaches it through safe calls and does nothing
     * before that tap.
     */
    private var foodLogPopUpWindow: PopupWindow? = null
    /**
     * Set by showFoodLogPopupWindow and cleared by hideFoodLogPopupWindow. hideFab reads it so the
     * hide animations only run when the popup was opened; the FAB's own toggle asks the popup's
     * isShowing instead.
     */
    private var isPopupWindowVisible: Boolean = false
    /**
     * Keeps the last dialog shown by this activity so a new network loss, or a resume while
     * offline, dismisses it before showing a fresh one; this field never holds more than one
     * dialog.
     */
    private var noConnectionFragment: NoConnectionFragment? = null
    /**
     * Tab index given to RecipesLandingFragment.selectTab the next time the search item is
     * handled, then reset to 0. A value set before switching to search therefore applies to that
     * one switch only.
     */
    var searchDefaultTab = 0

    /**
     * The fragment tags also serve as the names navigateToTab accepts and as the values stored
     * under LAST_VISITED_TAG. The LOG_* strings are the values of the LOG_MODE extra that
     * launchExtra maps to meal types, and PLAN_DEACTIVATED and POST_ONBOARDING_SUMMARY_SHOWN
     * double as local broadcast actions.
     */
    companion object {
        const val DASHBOARD_TAG = "Dashboard_Fragment_Tag"
        const val SEARCH_TAG = "Search_Fragment_Tag"
        const val PLANS_TAG = "Plans_Fragment_Tag"
        private const val LAST_VISITED_TAG = "LAST_VISITED_TAG"
        const val SETTINGS_TAG = "Settings_Fragment_Tag"

        private const val STORE_PLAN_SHOWN = "STORE_PLAN_SHOWN"
        const val PLANS_PROMO_TAG = "Plans_Promo_Fragment_Tag"
        const val MARKET_TAG = "Market_Fragment_Tag"
        const val SUBSCRIPTION_TIERS_TAG = "Subscription_Tiers_Fragment_Tag"
        const val USER_PLAN_STATUS_TAG = "User_Plan_Status_Fragment_Tag"
        const val PLAN_DAY_TAG = "Plan_Day_Fragment_Tag"

        const val POST_ONBOARDING_SUMMARY_SHOWN = "POST_ONBOARDING_SUMMARY_SHOWN"

        const val PLAN_DEACTIVATED = "PLAN_DEACTIVATED"

        private const val LOG_MODE = "LOG_MODE"
        const val LOG_MORNING_WORKOUT_ENTRY = "LOG_MORNING_WORKOUT_ENTRY"
        const val LOG_EVENING_WORKOUT_ENTRY = "LOG_EVENING_WORKOUT_ENTRY"
        const val LOG_WATER_ENTRY = "LOG_WATER_ENTRY"
        const val LOG_BF_ENTRY = "LOG_BF_ENTRY"
        const val LOG_LUNCH_ENTRY = "LOG_LUNCH_ENTRY"
        const val LOG_SNACKS_ENTRY = "LOG_SNACKS_ENTRY"
        const val LOG_DINNER_ENTRY = "LOG_DINNER_ENTRY"

        /**
         * Preference flag written as true near the end of setupUI and back to false in onDestroy.
         */
        const val HOME_ACTIVITY_SHOWN = "HOME_ACTIVITY_SHOWN"

        /**
         * Starts the activity with no extras, so setupUI does not schedule handleIntentExtra and
         * the first tab comes from getDefaultTab alone.
         */
        fun launchActivity(context: Context) {
            val homeIntent = Intent(context, HomeActivity::class.java)
            context.startActivity(homeIntent)
        }

        /**
         * CLEAR_TASK together with NEW_TASK starts a new task holding only this activity, which
         * also lets a non-activity context use the intent. logMode should be one of the seven
         * LOG_* constants, because launchExtra throws on any other value.
         */
        fun getLaunchIntent(context: Context, logMode: String): Intent {
            return Intent(context, HomeActivity::class.java).apply {
                putExtra(LOG_MODE, logMode)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        /**
         * The "deep_link" extra makes the intent's extras non-null, so setupUI schedules
         * handleIntentExtra, which passes the intent on to DeeplinkManager.handleDeepLinks.
         */
        fun getLaunchIntentForDeepLinks(context: Context, deeplinkAction: String) =
            Intent(context, HomeActivity::class.java).apply {
                putExtra("deep_link", deeplinkAction)
            }
    }

    /**
     * Registered on LocalBroadcastManager in setupUI for the four actions handled below and
     * unregistered in onDestroy. Each branch posts its navigation to the bottom bar's message
     * queue, so the fragment changes run after onReceive returns, in the order they were posted.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("HomeActivity", "onReceive: ${intent?.action}")
            when (intent?.action) {
                "PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN" -> {
                    if (findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId != R.id.action_plans) {
                        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
                            navigateToTab(PLANS_TAG)
                        }
                    }
                    if (ActivePlanInfo.isActivePlanAvailable()) {
                        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
                            presentPlanDayParentFragment()
                        }
                    }
                }
                // Returning from the onboarding summary always lands on the dashboard;
                // navigateToTab rebuilds it even when home is already selected.
                POST_ONBOARDING_SUMMARY_SHOWN -> {
                    findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
                        navigateToTab(DASHBOARD_TAG)
                    }
                }
                "PURCHASE_COMPLETE_GO_TO_PLANS_TAB" -> {
                    findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
                        navigateToTab(PLANS_TAG)
                    }
                }
                // Same two-step pattern as the purchase case, except that the market screen is
                // presented in every case, replacing whatever the plans tab put into the
                // container.
                PLAN_DEACTIVATED -> {
                    if (findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId != R.id.action_plans) {
                        Log.d("HomeActivity", "selectedItemId: ${findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId} is not plans tab")
                        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
                            navigateToTab(PLANS_TAG)
                        }
                    }
                    findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
                        presentPlansMarketFragment()
                    }
                }
            }
        }
    }

    /**
     * Registered as the default network callback in onResume and unregistered in onPause, both
     * only from API 24 (N). ConnectivityManager delivers these callbacks on its own thread, so
     * each method switches to runOnUiThread before touching fragments.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            super.onLost(network)
            // Skips showing a dialog on an activity that is already finishing or destroyed.
            if (!isFinishing && !isDestroyed) {
                runOnUiThread {
                    // Dismissing the previous dialog first means repeated losses replace it
                    // instead of stacking another copy; show uses a null tag, so the dialog is
                    // tracked only through this field.
                    noConnectionFragment?.dismiss()
                    noConnectionFragment = NoConnectionFragment()
                    noConnectionFragment?.show(supportFragmentManager, null)
                }
            }
        }

        // Each time a default network becomes available, PurchasesManager is initialised again
        // with the value runIfAuthenticated hands to the block, on the main thread.
        override fun onAvailable(network: Network) {
            runOnUiThread {
                this@HomeActivity.runIfAuthenticated {
                    PurchasesManager.init(it)
                }
            }
            super.onAvailable(network)
        }
    }

    /**
     * With purchasable SKUs already known, setupUI runs at once. Otherwise a spinner shows while
     * PurchasesManager.init loads product details; its callback hides the spinner and calls
     * setupUI whether the list is empty or not, adding only a toast when it is empty. setupUI is
     * thus reached once per path here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        if (PurchasesManager.getAllPurchasableSkus().isNotEmpty()) {
            setupUI()
        } else {
            Log.d("HomeActivity", "onCreate: no purchasable skus")
            findViewById<ProgressBar>(R.id.home_activity_loading).visibility = View.VISIBLE
            runIfAuthenticated {
                // runOnUiThread puts the view changes and setupUI on the main thread whichever
                // thread delivers the product list.
                PurchasesManager.init(it) { productDetailsList ->
                    runOnUiThread {
                        if (productDetailsList.isNotEmpty()) {
                            Log.d("HomeActivity", "onCreate: purchasable skus found")
                        } else {
                            Log.d("HomeActivity", "onCreate: no purchasable skus found")
                            Toast.makeText(this, "No purchasable skus", Toast.LENGTH_SHORT).show()
                        }
                        findViewById<ProgressBar>(R.id.home_activity_loading).visibility = View.GONE
                        setupUI()
                    }
                }
            }
        }
    }

    /**
     * Handles extras of an intent delivered to an already running instance; like the first launch,
     * the work waits in handleIntentExtra for a non-null access token.
     */
    override fun onNewIntent(intent: Intent?) {
        handleIntentExtra(intent)
        super.onNewIntent(intent)
    }

    /**
     * Unregisters the receiver added in setupUI and writes the false that pairs with setupUI's
     * true for HOME_ACTIVITY_SHOWN.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        Preferences.setPrefValue(
            this,
            HOME_ACTIVITY_SHOWN,
            false
        )
        super.onDestroy()
    }

    /**
     * Back is resolved in order: pop a FoodSearchFragment found in the recipe-categories
     * container; on the plans tab pop a back-stack entry or, with none, select home; on any other
     * non-home tab select home; only on home does the activity take the default back action.
     * Example: plans tab with an empty back stack selects home and the activity stays open.
     */
    override fun onBackPressed() {
        val searchFragment = supportFragmentManager.findFragmentById(R.id.activity_recipe_categories_fragment_container)
        if (searchFragment is FoodSearchFragment) {
            supportFragmentManager.popBackStack()
        } else if (findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId == R.id.action_plans) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).setSelectedItemId(
                    R.id.action_home
                )
            }
        } else if (findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId !=
            R.id.action_home
        ) {
            findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).setSelectedItemId(
                R.id.action_home
            )
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Mirrors the registration in onResume; both are gated on API 24 (N), where
     * registerDefaultNetworkCallback exists.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(connectivityCallback)
        }
    }

    /**
     * Order matters here: the network callback is registered first, then an offline device gets
     * the dialog and returns early, so the sign-in check waits for a later resume. A signed-out
     * user is sent to LoginActivity and this activity finishes; the intro flag is only written
     * once both checks pass.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(connectivityCallback)
        }
        if (!Utils.isConnected()) {
            noConnectionFragment?.dismiss()
            noConnectionFragment = NoConnectionFragment()
            noConnectionFragment?.show(supportFragmentManager, null)
            return
        }
        if (!LoginManager.isSignedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        if (!LoginManager.isIntroDone(this)) {
            LoginManager.setIntroDone(this, true)
        }
    }

    /**
     * Unknown names fall back to home, e.g. PLANS_PROMO_TAG selects action_home. Once setupUI has
     * registered the bar's item-selected listener, setting selectedItemId runs
     * handleBottomNavMenuIdSelected for the chosen item.
     */
    override fun navigateToTab(tabName: String) {
        val tabToNavigateTo = when (tabName) {
            DASHBOARD_TAG -> R.id.action_home
            SEARCH_TAG -> R.id.action_search
            PLANS_TAG -> R.id.action_plans
            SETTINGS_TAG -> R.id.action_more
            else -> R.id.action_home
        }
        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId =
            tabToNavigateTo
        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).performClick()
    }

    /**
     * Request code 100 is the one setupUI uses for the notification permission. The outcome,
     * granted, rationale due or permanently denied, is only logged here and triggers no further
     * action.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("HomeActivity", "Permission granted")
                // Permission is granted
            } else {
                // Permission is not granted
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.d("HomeActivity", "Should show notifications rationale at a later point.")
                } else {
                    // Permission is denied forever
                    Log.d("HomeActivity", "Permission denied forever")
                }
            }
        } else {
            Log.d("HomeActivity", "Unknown request code")
        }
    }

    /**
     * Logs the extras' keys and returns the home item in every case; both setupUI and
     * handleIntentExtra take their starting tab from here.
     */
    private fun getDefaultTab(): Int {
        Log.d("HomeActivity", "getDefaultTab: ${intent?.extras?.keySet()}")
        return R.id.action_home
    }

    /**
     * Posts to the bottom bar, then observes accessTokenLiveData: null tokens are skipped, and the
     * first non-null token removes every observer this activity has on that LiveData, so the body
     * runs once per call. A LOG_MODE extra opens the log screen; otherwise DeeplinkManager gets
     * the intent, and when it returns false the default tab is selected, or handled directly when
     * already selected, so the dashboard fragment is rebuilt either way.
     */
    private fun handleIntentExtra(intent: Intent?) {
        Log.d("HomeActivity", "handleIntentExtra: ${intent?.extras?.keySet()}")
        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).post {
            AccessTokenManager.accessTokenLiveData.observe(this) { accessToken ->
                if (accessToken == null) return@observe
                AccessTokenManager.accessTokenLiveData.removeObservers(this)
                if (intent?.hasExtra(LOG_MODE) == true) {
                    launchExtra()
                } else {
                    if (!DeeplinkManager.handleDeepLinks(
                            intent,
                            this,
                            findViewById<TransformationLayout>(R.id.transformationLayout)
                        )
                    ) {
                        // handles normal open the dashboard
                            Log.d("HomeActivity", "Readying the dashboard fragment!")
                            val tabId = getDefaultTab()
                            if(findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
                            .selectedItemId != tabId) {
                             findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
                                    .setSelectedItemId(tabId)
                           } else {
                             handleBottomNavMenuIdSelected(
                            findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
                                        .selectedItemId
                                )
                            }
                    }
                }
            }
        }
    }

    /**
     * Each branch records its tab tag under LAST_VISITED_TAG and fills
     * home_activity_fragment_container. Home always builds a new DashboardFragment and shows the
     * FAB; plans and settings replace only when their tagged fragment is missing, and plans
     * refreshes an existing one instead; search reuses its tagged fragment and only re-selects a
     * tab. Every non-home branch hides the FAB and closes an open popup.
     */
    private fun handleBottomNavMenuIdSelected(selectedItemId: Int) {
        Log.d("HomeActivity", "handleBottomNavMenuIdSelected: $selectedItemId")
        // Shown on every selection, so system bars hidden by one screen come back on the next tab
        // switch.
        ViewCompat.getWindowInsetsController(window.decorView)
            ?.show(WindowInsetsCompat.Type.systemBars())
        when (selectedItemId) {
            R.id.action_home -> {
                Preferences.setPrefValue(
                    this,
                    LAST_VISITED_TAG,
                    DASHBOARD_TAG
                )
                window?.statusBarColor =
                    ContextCompat.getColor(this, R.color.common_background_color)
                findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).visibility =
                    View.VISIBLE
                // A fresh instance on every call, so selecting home again rebuilds the dashboard
                // from scratch.
                val fragment = DashboardFragment()
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        android.R.animator.fade_in, android.R.animator.fade_out
                    )
                    .replace(R.id.home_activity_fragment_container, fragment, DASHBOARD_TAG)
                    .commitAllowingStateLoss()
            }
            R.id.action_plans -> {
                hideFab()
                Preferences.setPrefValue(
                    this,
                    LAST_VISITED_TAG,
                    PLANS_TAG
                )
                window?.statusBarColor =
                    ContextCompat.getColor(this, R.color.common_background_color)
                // The tag resolves only while the status fragment is still in the container. Once
                // handlePlanStatus or a broadcast replaces it with the plan day, market or tiers
                // screen, which add no back-stack entry, the lookup returns null and a new status
                // fragment is inflated on the next visit.
                if (supportFragmentManager.findFragmentByTag(USER_PLAN_STATUS_TAG) == null) {
                    // Only reinflate fragment if user plan status fragment cannot be found!
                    Log.d("HomeActivity", "presentUserPlanStatusFragment")
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            android.R.animator.fade_in, android.R.animator.fade_out
                        )
                        .replace(
                            R.id.home_activity_fragment_container,
                            UserPlanStatusFragment.newInstance(),
                            USER_PLAN_STATUS_TAG
                        )
                        .commitAllowingStateLoss()
                } else {
                    Log.d("HomeActivity", "User plan status fragment already exists!")
                    (supportFragmentManager.findFragmentByTag(USER_PLAN_STATUS_TAG) as UserPlanStatusFragment).refresh()
                }
            }
            R.id.action_search -> {
                hideFab()
                Preferences.setPrefValue(
                    this,
                    LAST_VISITED_TAG,
                    SEARCH_TAG
                )
                // A new RecipesLandingFragment cannot select a tab until its view exists, and
                // commit() is asynchronous, so the choice waits for viewLifecycleOwnerLiveData to
                // emit a non-null owner.
                val recipesFragment = supportFragmentManager.findFragmentByTag(SEARCH_TAG)
                if (recipesFragment == null) {
                    val fragment = RecipesLandingFragment.newInstance()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.home_activity_fragment_container, fragment, SEARCH_TAG)
                        .commit()
                    // The observer lives as long as the activity, so any later view recreation of
                    // this fragment selects searchDefaultTab again, which by then is 0 unless it
                    // was set anew.
                    fragment.viewLifecycleOwnerLiveData.observe(this) {
                        if (it != null) {
                            fragment.selectTab(searchDefaultTab)
                            searchDefaultTab = 0
                        }
                    }
                } else {
                    (recipesFragment as? RecipesLandingFragment)?.selectTab(searchDefaultTab)
                    searchDefaultTab = 0
                }
            }
            // Unlike plans, an existing settings fragment is left as it is, with no refresh.
            R.id.action_more -> {
                hideFab()
                Preferences.setPrefValue(
                    this,
                    LAST_VISITED_TAG,
                    SETTINGS_TAG
                )
                window?.statusBarColor =
                    ContextCompat.getColor(this, R.color.common_background_color)
                if (supportFragmentManager.findFragmentByTag(SETTINGS_TAG) == null) {
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            android.R.animator.fade_in, android.R.animator.fade_out
                        )
                        .replace(
                            R.id.home_activity_fragment_container,
                            SettingsFragment(),
                            SETTINGS_TAG
                        )
                        .commit()
                }
            }
        }
    }

    /**
     * Both workout modes map to MEAL_TYPE_WORKOUT. Any value outside the seven LOG_* constants,
     * including a missing string where getStringExtra yields null, falls to the else branch and
     * throws RuntimeException.
     */
    private fun launchExtra() {
        if (intent?.hasExtra(LOG_MODE) == true) {
            when (intent.getStringExtra(LOG_MODE)) {
                LOG_MORNING_WORKOUT_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_WORKOUT)
                }
                LOG_EVENING_WORKOUT_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_WORKOUT)
                }
                LOG_WATER_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_WATER)
                }
                LOG_BF_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_BREAKFAST)
                }
                LOG_LUNCH_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_LUNCH)
                }
                LOG_SNACKS_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_SNACK)
                }
                LOG_DINNER_ENTRY -> {
                    LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_DINNER)
                }
                else -> throw RuntimeException("Unknown Log Mode!")
            }
        }
    }

    /**
     * Refreshes option visibility from preferences before showing, fades the overlay to 0.9 alpha
     * and rotates the FAB to -45 degrees, all over 250 ms; the rotation is what
     * hideFoodLogPopupWindow undoes.
     */
    private fun showFoodLogPopupWindow() {
        LoggingTracker.trackHomeLogFabButtonClicked(this)
        updateOptions()

        findViewById<View>(R.id.home_activity_pop_up_overlay)
            .animate()
            .alpha(0.9f)
            .setDuration(250)
            .setInterpolator(LinearInterpolator())
            .start()

        // The popup is placed with BOTTOM gravity at a y offset of display height / 2.5 measured
        // from the bottom edge. Example: a 2400 px tall display gives 960.0, so the popup sits 960
        // px up; the offset scales with the display.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val y = height / 2.5
        foodLogPopUpWindow?.showAtLocation(
            findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab),
            Gravity.BOTTOM,
            0,
            y.toInt()
        )
        findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).animate()
            .rotation(-45f)
            .setDuration(250)
            .start()

        isPopupWindowVisible = true
    }

    /**
     * Runs once per popup, right after its content is inflated in the FAB listener. The settings
     * row opens FoodLogOptionsActivity and closes the popup, while the meal rows pass through
     * updateOptionsVisibility, which also sets their first visibility.
     */
    private fun setUpFoodLogOptionsClickListeners() {
        // Every option gets its click listener here, shown or not; updateOptions shows and hides them.
        val popUpWindowView = foodLogPopUpWindow?.contentView
        popUpWindowView?.findViewById<View>(R.id.food_log_option_settings)?.setOnClickListener {
            FoodLogOptionsActivity.launchActivity(this)
            hideFoodLogPopupWindow()
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_fasting)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_FASTING)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_water)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_WATER)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_workout)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_WORKOUT)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_breakfast)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_BREAKFAST)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_snacks)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_SNACK)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_lunch)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_LUNCH)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_dinner)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_DINNER)
        }
    }

    /**
     * Re-reads each meal type's visibility preference on every show without replacing listeners,
     * so a preference changed since the popup was built takes effect on the next open.
     */
    private fun updateOptions() {
        val popUpWindowView = foodLogPopUpWindow?.contentView
        popUpWindowView?.findViewById<View>(R.id.food_log_option_breakfast)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_BREAKFAST, false)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_snacks)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_SNACK, false)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_lunch)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_LUNCH, false)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_dinner)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_DINNER, false)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_water)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_WATER, false)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_fasting)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_FASTING, false)
        }
        popUpWindowView?.findViewById<View>(R.id.food_log_option_workout)?.let {
            updateOptionsVisibility(it, MealType.MEAL_TYPE_WORKOUT, false)
        }
    }

    /**
     * The preference key is the enum constant's name, e.g. MEAL_TYPE_WATER, with true as the
     * default, so an option stays visible until that key is stored as false. The listener opens
     * LogLandingActivity for the given meal type and then closes the popup.
     */
    private fun updateOptionsVisibility(option: View, mealType: MealType, clickListener: Boolean = true) {
        if (Preferences.getPrefValue(option.context, mealType.name, true)) {
            option.visibility = View.VISIBLE
        } else {
            option.visibility = View.GONE
        }
        // A hidden option gets its listener too: updateOptions may show it later.
        if (clickListener) {
            option.setOnClickListener {
                LogLandingActivity.launchActivity(this, mealType)
                hideFoodLogPopupWindow()
            }
        }
    }

    /**
     * Reverses the show animations over the same 250 ms and clears the visibility flag. The
     * popup's dismiss listener calls this method too, so a dismissal not started here, such as
     * back on the focusable popup, runs the same reset.
     */
    private fun hideFoodLogPopupWindow() {
        findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).animate()
            .rotation(0f)
            .setDuration(250)
            .start()

        findViewById<View>(R.id.home_activity_pop_up_overlay)
            .animate()
            .alpha(0f)
            .setDuration(250)
            .setInterpolator(LinearInterpolator())
            .start()

        foodLogPopUpWindow?.dismiss()
        isPopupWindowVisible = false
    }

    /**
     * Used by every non-home tab; the popup is closed as well so it does not stay open above a
     * screen without its FAB.
     */
    private fun hideFab() {
        findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).visibility = View.GONE
        if (isPopupWindowVisible) {
            hideFoodLogPopupWindow()
        }
    }

    /**
     * Runs once per activity, after SKUs are known. FCM registration and reminder alarms come
     * first, then the notification permission flow, the receiver and LiveData observers, the FAB,
     * and finally the bottom bar. The bar's listener is set before selectedItemId, so the default
     * tab's fragment is built through handleBottomNavMenuIdSelected.
     */
    private fun setupUI() {
        runIfAuthenticated {
            registerForFCM(it)
        }
        LoginManager.setReminderAlarms(this)

        // Permissions flow
        when (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            PackageManager.PERMISSION_GRANTED -> {
                Log.d("HomeActivity", "Notification permission already granted")
            }
            else -> {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.d("HomeActivity", "Requesting notification permission")
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        100
                    )
                    Preferences.setLastNotificationsRequestedTimeInEpoch(
                        this,
                        System.currentTimeMillis()
                    )
                } else {
                    if (Preferences.shouldRequestNotifications(this)) {
                        Log.d("HomeActivity", "Showing notifications rationale.")
                        NotificationsRequestActivity.launchActivity(this)
                        finish()
                    }
                }
            }
        }

        // These four actions are exactly the ones the receiver's when branches handle; an action
        // added there needs adding here too.
        val intentFilter = IntentFilter()
        intentFilter.apply {
            addAction("PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN")
            addAction("PURCHASE_COMPLETE_GO_TO_PLANS_TAB")
            addAction(PLAN_DEACTIVATED)
            addAction(POST_ONBOARDING_SUMMARY_SHOWN)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
        // Reacts to changes in active-plan availability only while the plans tab is selected.
        ActivePlanInfo.activePlanAvailableLiveData.observe(this) {
            if (findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId == R.id.action_plans) {
                findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).performClick()
            }
        }

        Preferences.setPrefValue(
            this,
            HOME_ACTIVITY_SHOWN,
            true
        )
        // The first tap builds the popup with the options layout, animation style, dismiss
        // listener and focus, wires its options and shows it. Later taps toggle it by the popup's
        // isShowing.
        findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).setOnClickListener {
            if (foodLogPopUpWindow != null) {
                if (foodLogPopUpWindow!!.isShowing) {
                    hideFoodLogPopupWindow()
                } else {
                    showFoodLogPopupWindow()
                }
            } else {
                foodLogPopUpWindow = PopupWindow(this@HomeActivity, null, R.style.BottomSheetDialogTheme)
                foodLogPopUpWindow?.contentView = LayoutInflater.from(this@HomeActivity)
                    .inflate(R.layout.popup_food_log_options, null, false)
                foodLogPopUpWindow?.animationStyle = R.style.foodLogPopUpAnimation
                foodLogPopUpWindow?.setOnDismissListener {
                    hideFoodLogPopupWindow()
                }
                // A focusable popup takes key input, so back dismisses it and goes through the
                // dismiss listener above.
                foodLogPopUpWindow?.isFocusable = true
                setUpFoodLogOptionsClickListeners()
                showFoodLogPopupWindow()
            }
        }

        // Scoped to this activity, so any fragment that requests DashboardViewModel with the
        // activity as owner gets this same instance and its LiveData.
        val dashboardViewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).setOnItemSelectedListener {
            handleBottomNavMenuIdSelected(it.itemId)
            return@setOnItemSelectedListener true
        }
        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId =
            getDefaultTab()
        // Works as a one-shot trigger: a true value is reset to false before the FAB is clicked,
        // so each request toggles the popup once and the false written back is ignored.
        dashboardViewModel.showFoodLogPopupLiveData.observe(this) {
            if (it == true) {
                dashboardViewModel.showFoodLogPopupLiveData.value = false
                findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).callOnClick()
            }
        }
        // updateUI reruns from here only while the bottom bar is hidden. The updateUI call right
        // after makes the bar visible, so this observer does nothing unless something hides the
        // bar again.
        dashboardViewModel.dashboardDataListLiveData.observe(this) {
            if (findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).visibility == View.GONE) {
                updateUI()
            }
        }
        updateUI()
        // A HomeActivity started afresh (by a notification or a link) acts on its extras here too, once
        // its transformation layout takes starts: it skips those within its duration of being built.
        val transformationLayout = findViewById<TransformationLayout>(R.id.transformationLayout)
        // The delay is the layout's duration plus 1 ms; handleIntentExtra then also waits for a
        // non-null access token before acting.
        if (intent?.extras != null) transformationLayout.postDelayed({ handleIntentExtra(intent) }, transformationLayout.duration + 1)
    }

    /**
     * Chooses the onboarding paywall type: Pro by default, Premium when the stored profile's
     * interests include "consult_dietitian" or its BMI exceeds the remote "high" threshold.
     * Missing values count as 0.0: BMI 31 against a missing threshold gives Premium, while a
     * missing BMI never exceeds a missing threshold, since 0.0 > 0.0 is false. The bar and FAB are
     * shown in every case.
     */
    private fun updateUI() {
        if (Utils.shouldShowOnboardingPaywall()) {
            Log.d("HomeActivity", "Showing onboarding paywall")
            var paywallType = PaywallType.Pro
            val userProfile = Preferences.getUserProfileFromLocal(this)
            if (userProfile != null) {
                val interests = userProfile.interests
                if (interests?.contains("consult_dietitian") == true) {
                    paywallType = PaywallType.Premium
                }
                if ((userProfile.bmi?.toDouble()
                        ?: 0.0) > (FirebaseRemoteConfigManager.getBMIThresholds()["high"]?.toDouble() ?: 0.0)
                ) {
                    paywallType = PaywallType.Premium
                }
            }
            Utils.presentOnboardingPaywall(this, paywallType, true)
        } else {
            Log.d("HomeActivity", "No need to show onboarding paywall")
        }
        findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).visibility =
            View.VISIBLE
        findViewById<FloatingActionButton>(R.id.home_activity_log_food_fab).visibility = View.VISIBLE
    }

    /**
     * Like the market and tiers helpers, this replacement adds no back-stack entry, so back on the
     * plans tab selects home. commitAllowingStateLoss lets broadcasts and posted calls commit even
     * after the state was saved.
     */
    private fun presentPlanDayParentFragment() {
        Log.d("HomeActivity", "presentPlanDayParentFragment")
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .replace(
                R.id.home_activity_fragment_container,
                PlanDayParentFragment.newInstance(),
                PLAN_DAY_TAG
            )
            .commitAllowingStateLoss()
    }

    /**
     * Shown after a plan is deactivated and when a subscription exists without an active plan.
     */
    private fun presentPlansMarketFragment() {
        Log.d("HomeActivity", "presentPlansMarketFragment")
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .replace(
                R.id.home_activity_fragment_container,
                PlansMarketFragment.newInstance(),
                MARKET_TAG
            )
            .commitAllowingStateLoss()
    }

    /**
     * Shown by handlePlanStatus when there is neither a subscription nor an active plan.
     */
    private fun presentSubscriptionTiersFragment() {
        Log.d("HomeActivity", "presentSubscriptionTierFragment")
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .replace(
                R.id.home_activity_fragment_container,
                SubscriptionTiersFragment.newInstance(),
                SUBSCRIPTION_TIERS_TAG
            )
            .commitAllowingStateLoss()
    }

    /**
     * it is the value runIfAuthenticated passed, sent along with the token. The server call is
     * skipped when the fetched token equals the one stored as registered; a failed fetch clears
     * that record, so the next successful fetch is sent again. The token is stored as registered
     * as soon as registerFCMToken returns.
     */
    private fun registerForFCM(it: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Get new FCM registration token
                val token = task.result
                if (Preferences.getRegisteredFCMToken(Hint.applicationContext) == token) {
                    return@addOnCompleteListener
                }
                val dataManager = DashboardDataManager()
                dataManager.registerFCMToken(it, token)
                Log.i("FCMToken", "sendingToken")
                Preferences.setFCMTokenRegistered(Hint.applicationContext, token)
            } else {
                Preferences.resetFCMTokenRegistered(Hint.applicationContext)
                Log.w("FCMToken", "Fetching FCM token failed", task.exception)
            }
        }
    }

    /**
     * Maps the four subscription/plan combinations to a screen: an active plan always leads to the
     * plan day screen; without one, a subscription leads to the market and no subscription to the
     * tiers. Any other status leaves the container unchanged.
     */
    override fun handlePlanStatus(status: SubscriptionAndPlanStatus, activePlan: String?) {
        when (status) {
            SubscriptionAndPlanStatus.NO_SUBSCRIPTION_AND_NO_ACTIVE_PLAN -> {
                Log.d("HomeActivity", "${status.name}-> presenting subscription tiers fragment")
                presentSubscriptionTiersFragment()
            }
            SubscriptionAndPlanStatus.NO_SUBSCRIPTION_AND_ACTIVE_PLAN -> {
                Log.d("HomeActivity", "${status.name} -> presenting plan day fragment")
                presentPlanDayParentFragment()
            }
            SubscriptionAndPlanStatus.SUBSCRIPTION_AND_NO_ACTIVE_PLAN -> {
                Log.d("HomeActivity", "${status.name} -> presenting plans market fragment")
                presentPlansMarketFragment()
            }
            SubscriptionAndPlanStatus.SUBSCRIPTION_AND_ACTIVE_PLAN -> {
                Log.d("HomeActivity", "${status.name} -> presenting plan day fragment")
                presentPlanDayParentFragment()
            }
            else -> {
            }
        }
    }
}
