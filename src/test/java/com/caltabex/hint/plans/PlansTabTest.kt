/*
 * Exercises the plans tab of HomeActivity under Robolectric for unpaid and paid users: listing
 * tiers and reaching the paywall, starting a market plan without payment, the active plan's day
 * with its taps, menu sheets, start-date move and ending, the plan details purchase button, and a
 * plan start the server refuses. Every test begins in signIn, which keeps token for direct server
 * calls made alongside the UI. Screens are built by hand from the intents their callers recorded,
 * found with startedOf. The plan-day tests share openPlanDay, which activates planId on the server
 * before the tab opens. Rows and menus are then found with the recursive searches firstWithId and
 * firstListView.
 */
package com.caltabex.hint.plans

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallActivity
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.day.PlanDayAdapter
import com.caltabex.hint.home.dashboard.ui.plans.day.PlanDayFragment
import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayItemHeader
import com.caltabex.hint.home.dashboard.ui.plans.market.PlanDetailsActivity
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketPlaceViewModel
import com.caltabex.hint.home.dashboard.ui.plans.market.PurchaseButtonState
import com.caltabex.hint.home.dashboard.ui.plans.tiers.details.SubscriptionTierDetailsActivity
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.log.landing.ui.FoodLoggingViewModel
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.recipes.RecipeViews
import com.caltabex.hint.testing.AppTestSupport
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.skydoves.transformationlayout.TransformationLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.lifecycle.ViewModelProvider

/** The plans tab of HomeActivity: tiers, market, plan details and the active plan's day. */
@RunWith(RobolectricTestRunner::class)
class PlansTabTest {

    /**
     * Context for Preferences and for reading string resources to compare with the screens.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by signIn; read by planDayStatus and the direct server calls.
     */
    private lateinit var token: String
    /**
     * The plan openPlanDay activates; purchaseButtonFollowsSubscriptionAndFreePlans shadows it
     * with a local id of its own.
     */
    private val planId = "5f1c2b8e-3c4a-4e1b-9a61-1d2f3a4b5c6d"

    /** Signs in (paid where [tier] is given, by test code only) and loads products and status as at the app's start. */
    private fun signIn(email: String, tier: String? = null) {
        // A null [tier] signs in an unpaid user.
        token = AppTestSupport.signInWithProfile(app, email, tier).accessToken!!
        var loaded = false
        // The callback flips loaded, and the wait keeps screens from opening before products and
        // status are known.
        PurchasesManager.init(token, true) { loaded = true }
        AppTestSupport.idleUntil { loaded }
    }

    private fun openPlansTab(): HomeActivity {
        // Waits for the bottom navigation to show before choosing the tab.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        AppTestSupport.idleUntil { navigation.visibility == View.VISIBLE }
        // Which fragment the tab shows depends on the user: the tests expect tiers for unpaid
        // users, the market for subscribers and the plan day when a plan is active.
        navigation.selectedItemId = R.id.action_plans
        return home
    }

    /** TransformationLayout ignores taps within its animation's length of the device's start; a device has been up longer. */
    private fun awake() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Works like a launch search that pops recorded launches until one matches, consuming any
     * others, but throws an AssertionError naming the class when none matches, so a missing launch
     * fails here rather than later on a null.
     */
    private fun startedOf(activity: Activity, target: Class<*>): Intent {
        var intent: Intent?
        do {
            intent = shadowOf(activity).nextStartedActivity
        } while (intent != null && intent.component?.className != target.name)
        return intent ?: throw AssertionError("${target.simpleName} not started")
    }

    /**
     * Null while the tagged fragment is not added or has no view yet, which lets the waits poll
     * it.
     */
    private fun fragmentView(home: HomeActivity, tag: String): View? =
        home.supportFragmentManager.findFragmentByTag(tag)?.view

    /**
     * Depth-first search that tests the view itself, then its children in index order, and returns
     * the first match.
     */
    private fun firstWithId(view: View, id: Int): View? {
        if (view.id == id) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) firstWithId(view.getChildAt(i), id)?.let { return it }
        return null
    }

    /**
     * Asks the server for today's plan status and returns the active plan day's plan id, or null
     * when planDay is absent or JSON null.
     */
    private fun planDayStatus(): String? =
        AppTestSupport.call("GET", "/api/userplan/status/${Utils.getDateInServerFormat(System.currentTimeMillis())}", token = token)!!
            .get("planDay")?.takeUnless { it.isJsonNull }?.asJsonObject?.get("planId")?.asString

    @Test
    fun unpaidUserSeesTiersAndSubscribeOpensPaywall() {
        signIn("tiers@example.com")
        val home = openPlansTab()
        // Waits until the tiers fragment's list has bound rows; the `?: 0 > 0` form counts a
        // missing fragment or list as zero rows.
        AppTestSupport.idleUntil {
            fragmentView(home, HomeActivity.SUBSCRIPTION_TIERS_TAG)
                ?.findViewById<RecyclerView>(R.id.fragment_subscription_tiers_list_view)?.childCount ?: 0 > 0
        }
        val list = fragmentView(home, HomeActivity.SUBSCRIPTION_TIERS_TAG)!!
            .findViewById<RecyclerView>(R.id.fragment_subscription_tiers_list_view)
        // The adapter holds exactly two tiers, whether or not they are all laid out.
        assertEquals(2, list.adapter!!.itemCount)
        // The first tier opens its details screen, built by hand from the recorded launch.
        list.getChildAt(0).findViewById<View>(R.id.fragment_subscription_tiers_root).performClick()
        val details = Robolectric.buildActivity(SubscriptionTierDetailsActivity::class.java,
            startedOf(home, SubscriptionTierDetailsActivity::class.java)).setup().get()
        val detailsList = details.findViewById<RecyclerView>(R.id.subscription_tier_details_list)
        AppTestSupport.idleUntil { detailsList.adapter?.itemCount ?: 0 > 0 }
        // With a profile on the device the pro tier also lists the market's plans: await it here, not in the next test.
        val market = ViewModelProvider(details)[PlansMarketPlaceViewModel::class.java]
        // Only with a locally stored profile does the wait run, and it ends on either a plan list
        // or an error.
        if (Preferences.getUserProfileFromLocal(details) != null)
            AppTestSupport.idleUntil { market.largeDisplayTypeListLiveData.value != null || market.dataListErrorLiveData.value != null }
        // The market's featured ("LARGE") plans show as large cards.
        detailsList.scrollToPosition(detailsList.adapter!!.itemCount - 1)
        AppTestSupport.idleUntil { (firstWithId(detailsList, R.id.plansPromoList) as RecyclerView?)?.childCount ?: 0 > 0 }
        val instantPlans = firstWithId(detailsList, R.id.plansPromoList) as RecyclerView
        // The promo adapter reports layout ids as view types, so a large card is recognised by its
        // layout.
        assertEquals(R.layout.layout_plans_large_promo_item, instantPlans.adapter!!.getItemViewType(0))
        details.findViewById<View>(R.id.subscription_tier_details_header_purchase_view)
            .findViewById<View>(R.id.subscribeButton).performClick()
        val paywall = startedOf(details, PaywallActivity::class.java)
        // The paywall launch carries both pro products, monthly then yearly, in that order.
        assertEquals(listOf("hint_pro_monthly", "hint_pro_yearly"), paywall.getStringArrayListExtra("SKU_PRODUCT_IDS"))
    }

    @Test
    fun subscriberStartsPlanFromMarketWithoutPayment() {
        // Signed in as a pro subscriber, so the plans tab opens on the market.
        signIn("market@example.com", "pro")
        val home = openPlansTab()
        AppTestSupport.idleUntil {
            fragmentView(home, HomeActivity.MARKET_TAG)?.let { firstWithId(it, R.id.transformationLayout) } != null
        }
        var card: View = firstWithId(fragmentView(home, HomeActivity.MARKET_TAG)!!, R.id.transformationLayout)!!
        // The click listener may sit on the card layout or on an ancestor, so the loop climbs
        // parents until it finds one.
        while (!card.hasOnClickListeners()) card = card.parent as View
        awake()
        card.performClick()
        val details = Robolectric.buildActivity(PlanDetailsActivity::class.java,
            startedOf(home, PlanDetailsActivity::class.java)).setup().get()
        val button = details.findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1)
        // For a subscriber the details button settles on the start-plan label once loading ends.
        AppTestSupport.idleUntil { button.text == details.getString(R.string.lbl_start_plan) }
        assertTrue(details.findViewById<RecyclerView>(R.id.activity_plan_details_list).adapter!!.itemCount > 0)
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work queued by the dialog so the paywall launch is recorded before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        val launch = startedOf(details, PaywallActivity::class.java)
        // START_PLAN tells the paywall to start the plan instead of selling it.
        assertEquals(PurchaseButtonState.START_PLAN, launch.getSerializableExtra("PURCHASE_BUTTON_STATE"))
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, launch).setup().get()
        // The success view shows once the server has started the plan, with no payment step.
        AppTestSupport.idleUntil { paywall.findViewById<View>(R.id.paywall_success_container).visibility == View.VISIBLE }
        // The server's active plan day must belong to the plan id the paywall was launched with.
        assertEquals(launch.getStringExtra("PLAN_ID"), planDayStatus())
    }

    @Test
    fun activePlanDayShowsMealsMovesStartAndEnds() {
        val home = openPlanDay("planday@example.com")
        val day = fragmentView(home, HomeActivity.PLAN_DAY_TAG)!!
        // The plan day's title is that of the plan activated in openPlanDay.
        assertEquals("Balanced weight loss", day.findViewById<TextView>(R.id.fragment_plan_day_title).text.toString())

        // The start date moves a day back, as the intro's date picker sends it.
        var moved = false
        // Moves the start to yesterday, 86_400_000 ms being 24 hours; the callback signals that
        // the server answered.
        ViewModelProvider(home)[PlansMarketPlaceViewModel::class.java].updatePlanStartDate(planId, token,
            Utils.getDateInServerFormat(System.currentTimeMillis() - 86_400_000L)) { moved = true }
        AppTestSupport.idleUntil { moved }
        val status = AppTestSupport.call("GET", "/api/userplan/status/${Utils.getDateInServerFormat(System.currentTimeMillis())}", token = token)!!
        // Started yesterday, today is day 2, so day numbering starts at 1.
        assertEquals(2, status.getAsJsonObject("planDay").get("day").asInt)

        // Ending the plan from the menu deactivates it on the server and returns the tab to the market.
        chooseFromMenu(day, R.string.lbl_end_plan)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Ending the plan swaps the tab to the market, which is awaited before checking the
        // server.
        AppTestSupport.idleUntil { fragmentView(home, HomeActivity.MARKET_TAG) != null }
        // With the plan ended, the server reports no active plan day.
        assertNull(planDayStatus())
        // The plan day's pages went with it.
        assertTrue(home.supportFragmentManager.fragments.none { it is PlanDayFragment })
    }

    /** A Pro user with plan [planId] started today, on the plans tab once today's page shows its rows. */
    private fun openPlanDay(email: String): HomeActivity {
        signIn(email, "pro")
        // Activates planId from today directly on the server, before the tab is built.
        AppTestSupport.call("POST", "/api/userplan/activate",
            mapOf("planId" to planId, "startDate" to Utils.getDateInServerFormat(System.currentTimeMillis())), token)
        // Set before the tab opens, so the first opening already reads it.
        Preferences.setPlanStartIntroShown(app, true)
        // Returns only once today's page shows rows, which every plan-day test relies on.
        return openPlansTab().also { dayList(it, 0) }
    }

    /** The list of the plan day's page [offset] days from today, once it shows rows. */
    private fun dayList(home: HomeActivity, offset: Int): RecyclerView {
        // offset times 86_400_000 ms is taken as Long, so 1 gives tomorrow's date with no Int
        // overflow.
        val date = Utils.getDateInServerFormat(System.currentTimeMillis() + offset * 86_400_000L)
        var list: RecyclerView? = null
        AppTestSupport.idleUntil {
            // The day pages are child fragments of the PLAN_DAY_TAG fragment; the one whose
            // model's chosen date matches [offset] is taken, and pages without a model are
            // skipped.
            list = home.supportFragmentManager.findFragmentByTag(HomeActivity.PLAN_DAY_TAG)?.childFragmentManager?.fragments.orEmpty()
                .filterIsInstance<PlanDayFragment>()
                .firstOrNull { it.viewModel?.let { m -> Utils.getDateInServerFormat(m.currentChosenDate) } == date }
                ?.view?.findViewById(R.id.fragment_plan_day_list)
            list?.childCount ?: 0 > 0
        }
        // Set inside the wait, and non-null once the wait ends.
        return list!!
    }

    /** The row of [list] showing the first item [pick] takes (a tall screen shows them all). */
    private fun row(list: RecyclerView, pick: (IPlanDayItem) -> Boolean): View {
        awake()
        // findViewHolderForAdapterPosition gives null for rows not bound, and indexOfFirst gives
        // -1 when nothing matches, so the `!!` fails in either case; the tall screen in the taps
        // test keeps every row bound.
        return list.findViewHolderForAdapterPosition((list.adapter as PlanDayAdapter).currentList.indexOfFirst(pick))!!.itemView
    }

    /**
     * The h2000dp qualifier gives a screen 2000dp tall, so row finds every item of the day bound.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    fun planDayMealsOpenTheirDetailsOrLogAndWorkoutsTheirDetails() {
        val home = openPlanDay("planday-taps@example.com")
        val today = dayList(home, 0)
        val now = Utils.getDateInServerFormat(System.currentTimeMillis())
        // Builds a predicate matching a recipe row by its title.
        fun recipe(title: String) = { it: IPlanDayItem -> it is RecipeSuggestionUiModel && it.title == title }

        // Each tap as the plan day routes it; the screens it starts are opened below.
        row(today, recipe("Banana oat porridge")).performClick()
        val launch = startedOf(home, FoodDetailsActivity::class.java)
        row(today) { it is PlanDayItemHeader && it.headerName == "Lunch" }
            .findViewById<View>(R.id.plan_day_header_add_all).performClick()
        val lunch = startedOf(home, LogLandingActivity::class.java)
        row(today) { it is WorkoutsListItem && it.workoutId == "w-walking" }.performClick()
        val workout = startedOf(home, WorkoutDetailsActivity::class.java)
        row(dayList(home, 1), recipe("Spinach omelette")).performClick()
        val future = startedOf(home, FoodDetailsActivity::class.java)

        // Today's meal opens its details for today, whose "Add to log" hands it on to the breakfast log.
        val cart = launch.getParcelableExtra<FoodDetailsCartModel>(FoodDetailsActivity.FOOD_CART_MODEL)!!
        // The cart holds recipe "1" dated today, compared as a pair so both values show on
        // failure.
        assertEquals("1" to now, cart.cartItem!!.recipeId to Utils.getDateInServerFormat(cart.dateSelected!!))
        // A breakfast recipe carries the breakfast meal type on to the log.
        assertEquals(MealType.MEAL_TYPE_BREAKFAST, launch.getSerializableExtra("MEAL_TYPE"))
        val details = Robolectric.buildActivity(FoodDetailsActivity::class.java, launch).setup().get()
        AppTestSupport.idleUntil { details.findViewById<TextView>(R.id.meal_details_title).text == "Banana oat porridge" }
        // "Add to log" starts the log screen, which must open on breakfast with recipe "1" in its
        // basket.
        details.findViewById<View>(R.id.recipe_detils_update_log_button).performClick()
        val log = Robolectric.buildActivity(LogLandingActivity::class.java,
            startedOf(details, LogLandingActivity::class.java)).setup().get()
        assertEquals("Breakfast", log.findViewById<TextView>(R.id.activity_log_food_title).text)
        AppTestSupport.idleUntil { ViewModelProvider(log)[FoodLoggingViewModel::class.java]
            .recipesUpdatedInBasketLiveData.value?.map { it.recipeId } == listOf("1") }

        // "Add all" on a meal's header hands all its recipes on to that meal's log.
        assertEquals(MealType.MEAL_TYPE_LUNCH, lunch.getSerializableExtra(LogLandingActivity.CHOSEN_MEAL_TYPE))
        // Lunch's "Add all" hands on its single recipe, "5".
        assertEquals(listOf("5"), lunch.getParcelableArrayListExtra<FoodDetailsCartModel>(LogLandingActivity.CHOSEN_RECIPES_TAG)!!
            .map { it.cartItem!!.recipeId })

        // A workout opens its details for today.
        assertEquals(now, Utils.getDateInServerFormat(workout.getSerializableExtra(WorkoutDetailsActivity.WORKOUT_DATE) as Long))
        val shown = Robolectric.buildActivity(WorkoutDetailsActivity::class.java, workout).setup().get()
        AppTestSupport.idleUntil { shown.findViewById<TextView>(R.id.workout_details_title).text == "Brisk walking" }

        // A future day's meal opens its details only: no date, no log button.
        val later = Robolectric.buildActivity(FoodDetailsActivity::class.java, future).setup().get()
        // Tomorrow's meal opens its details with the log button hidden.
        AppTestSupport.idleUntil { later.findViewById<TextView>(R.id.meal_details_title).text == "Spinach omelette" }
        assertEquals(View.GONE, later.findViewById<View>(R.id.recipe_detils_update_log_button).visibility)
    }

    @Test
    fun planDayMenuSheetsShowThePlansTipsDosAndFaqs() {
        val home = openPlanDay("planday-sheets@example.com")
        val parent = home.supportFragmentManager.findFragmentByTag(HomeActivity.PLAN_DAY_TAG)!!
        // Opens the menu sheet titled [title], waits for its rows, reads its title and texts, then
        // closes it. It waits until no dialog fragment is left, so the next call's singleOrNull
        // finds exactly one sheet.
        fun sheet(title: Int): List<String> {
            chooseFromMenu(parent.requireView(), title)
            var sheet: View? = null
            AppTestSupport.idleUntil {
                sheet = parent.childFragmentManager.fragments.filterIsInstance<DialogFragment>().singleOrNull()?.view
                sheet?.findViewById<RecyclerView>(R.id.plan_day_info_list)?.childCount ?: 0 > 0
            }
            assertEquals(app.getString(title), sheet!!.findViewById<TextView>(R.id.plan_day_info_title).text.toString())
            val shown = RecipeViews.texts(sheet!!.findViewById(R.id.plan_day_info_list))
            sheet!!.findViewById<View>(R.id.plan_day_info_close).performClick()
            AppTestSupport.idleUntil { parent.childFragmentManager.fragments.none { it is DialogFragment } }
            return shown
        }
        // Tips are a flat list of three lines.
        assertEquals(listOf("Drink a glass of water before each meal.", "Plan tomorrow's meals tonight.",
            "Walk for ten minutes after dinner."), sheet(R.string.tips))
        // Dos and don'ts come as one list, each group after its heading string.
        assertEquals(listOf(app.getString(R.string.dos), "Eat slowly and stop when you are full.", "Keep healthy snacks at hand.",
            app.getString(R.string.donts), "Do not skip breakfast.", "Avoid sugary drinks."), sheet(R.string.dosanddonts))
        // FAQs alternate question and answer.
        assertEquals(listOf("Can I swap a meal?", "Yes, swap it for another meal of about the same calories.",
            "What if I miss a workout?", "Carry on with the next day; do not double up."), sheet(R.string.faqs))
    }

    /** Picks [title] from the plan day's popup menu, as a tap on its row does. */
    private fun chooseFromMenu(day: View, title: Int) {
        // Taps the menu anchor, then searches the newest windows first for a ListView, which is
        // the popup's list.
        day.findViewById<View>(R.id.fragment_plan_day_menu).performClick()
        val menu = android.view.WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOf { firstListView(it) }
        // Clicks the first item whose text equals [title]; first throws when no item matches.
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == app.getString(title) }, 0)
        // Idles so the chosen action runs before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Same depth-first order as firstWithId, matching on type instead of id.
     */
    private fun firstListView(view: View): ListView? {
        if (view is ListView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) firstListView(view.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun purchaseButtonFollowsSubscriptionAndFreePlans() {
        // Unpaid, so the details button starts out selling the plan.
        signIn("button@example.com")
        val planId = "8a7b6c5d-4e3f-4a1b-8c9d-0e1f2a3b4c5d"
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun open(id: String): PlanDetailsActivity {
            // A fresh TransformationLayout becomes the caller's content on each open and serves as
            // the card launchPlanDetails takes.
            val card = TransformationLayout(caller).also { caller.setContentView(it) }
            awake()
            PlanDetailsActivity.launchPlanDetails(caller, card, id, null, "Plant power", null, null)
            return Robolectric.buildActivity(PlanDetailsActivity::class.java,
                startedOf(caller, PlanDetailsActivity::class.java)).setup().get()
        }
        fun buttonText(): String {
            val details = open(planId)
            val button = details.findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1)
            // The label is only read once the loading view is gone.
            AppTestSupport.idleUntil { details.findViewById<View>(R.id.activity_plan_details_loading).visibility == View.GONE }
            return button.text.toString()
        }
        // Without a subscription the plan is sold through the paywall (the store has products).
        assertTrue(buttonText() != app.getString(R.string.lbl_start_plan))
        // A plan remote config lists as free is offered for free.
        val defaults = FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply { isAccessible = true }
        // The defaults map is swapped through a private field by reflection. The saved map is
        // restored in finally, so later tests see the usual config.
        val saved = defaults.get(FirebaseRemoteConfig.getInstance()) as Map<*, *>
        // Builds a new map that adds free_plan_ids, a JSON list holding this plan's id.
        defaults.set(FirebaseRemoteConfig.getInstance(), saved + ("free_plan_ids" to "{\"freePlanIds\":[\"$planId\"]}"))
        try {
            // A plan listed as free offers itself for free even without a subscription.
            assertEquals(app.getString(R.string.get_it_for_free), buttonText())
        } finally {
            defaults.set(FirebaseRemoteConfig.getInstance(), saved)
        }
        // A plan id the server does not know closes the screen.
        val unknown = open("no-such-plan")
        // An id the server does not know makes the details screen finish.
        AppTestSupport.idleUntil { unknown.isFinishing }
    }

    @Test
    fun startingAPlanTheServerRefusesShowsFailure() {
        signIn("refused@example.com", "pro")
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As PlanDetailsActivity opens it for a plan it starts without payment.
        PaywallActivity.launchActivity(caller, arrayListOf(), false, PaywallType.Pro, false, "no-such-plan",
            "Plant power", null, PurchaseButtonState.START_PLAN, PaywallPresenter.PLAN_SUMMARY)
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java,
            startedOf(caller, PaywallActivity::class.java)).setup().get()
        // The failure view must appear while the success view stays hidden.
        AppTestSupport.idleUntil { paywall.findViewById<View>(R.id.paywall_failure_container).visibility == View.VISIBLE }
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.paywall_success_container).visibility)
    }
}
