/*
 * Covers three ways a link reaches the app: a push message, a link handed to a running
 * HomeActivity, and an outside VIEW intent. The first test waits for the test server to store the
 * push token. It then feeds a MESSAGING_EVENT intent to the messaging service, takes the resulting
 * notification's content intent, and starts HomeActivity with it. The second test sends each known
 * host to one controller through newIntent and checks the screen, extras or tab it leads to. The
 * third passes a hintapp link through DeepLinkActivity and SplashScreen into HomeActivity's
 * "deep_link" extra.
 */
package com.caltabex.hint.home.dashboard

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.caltabex.hint.R
import com.caltabex.hint.common.FirebaseMessagingTokenService
import com.caltabex.hint.dietsummary.ui.DietSummaryActivity
import com.caltabex.hint.home.dashboard.ui.plans.market.PlanDetailsActivity
import com.caltabex.hint.home.dashboard.ui.plans.status.UserPlanStatusFragment
import com.caltabex.hint.home.dashboard.ui.plans.tiers.SubscriptionTiersFragment
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.splash.DeepLinkActivity
import com.caltabex.hint.splash.SplashScreen
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.goals.UserGoalsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The push token reaches the server; push messages and outside links open the app at their screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeepLinkTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The screens a link opens with a transformation start only once its animation's length has passed since the last. */
    private fun pastTransformation() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun tokenIsRegistered_andATappedPushMessageOpensItsLink() {
        val login = AppTestSupport.signInWithProfile(app, "push@example.com")
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val token = FirebaseMessaging.getInstance().token.result
        // The test idles until the server holds exactly this one token for the user.
        AppTestSupport.idleUntil { AppTestSupport.server.fcmTokens(login.userID!!) == setOf(token) }
        // Tearing down the first home leaves no running activity for the link.
        first.pause().stop().destroy()

        // The message as the push service hands it to the app's messaging service.
        val message = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("deep_link", "://diet-summary")
            .putExtra("gcm.notification.title", "Breakfast idea").putExtra("gcm.notification.body", "Warm oats")
        // The notification is read right after startCommand, with no idling in between.
        Robolectric.buildService(FirebaseMessagingTokenService::class.java, message).create().startCommand(0, 1)
        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Breakfast idea", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The tap starts HomeActivity afresh with the link.
        ViewsOnScreen.startedScreens()
        // Lets any wait left from earlier launches pass before the tapped HomeActivity starts.
        pastTransformation()
        // savedIntent is the Intent inside the notification's PendingIntent, so HomeActivity
        // receives what the tap would deliver.
        Robolectric.buildActivity(HomeActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        ViewsOnScreen.awaitScreen(DietSummaryActivity::class.java)
    }

    @Test
    fun eachHostOpensItsScreen_andAnUnknownOneNone() {
        AppTestSupport.signInWithProfile(app, "links@example.com")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // Links are sent only after the dashboard fragment exists, so the tab checks start from
        // Home.
        AppTestSupport.idleUntil { home.supportFragmentManager.findFragmentByTag(HomeActivity.DASHBOARD_TAG) != null }
        ViewsOnScreen.startedScreens()
        // Each link first lets the transformation wait pass, then reaches the same activity
        // through newIntent, as a link arriving while the home is open.
        val link = { uri: String -> pastTransformation(); controller.newIntent(HomeActivity.getLaunchIntentForDeepLinks(app, uri)) }

        // A host the app does not know opens no screen: the home tab stays.
        link("deep_link://nowhere")
        // An extra second gives an unknown host time to start something before the queue is
        // checked for emptiness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ViewsOnScreen.startedScreens().isEmpty())
        assertEquals(R.id.action_home, home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId)

        // The query carries id, name, unit and size, and %20 decodes to a space, giving "Banana
        // oat porridge".
        link("deep_link://recipe?id=1&name=Banana%20oat%20porridge&unit=bowl&size=1")
        val details = ViewsOnScreen.awaitScreen(FoodDetailsActivity::class.java)
            .getParcelableExtra<FoodDetailsCartModel>(FoodDetailsActivity.FOOD_CART_MODEL)!!.cartItem!!
        // size arrives as the text "1" and is compared as the Float 1f, so the link's values are
        // parsed into the cart item.
        assertEquals(listOf("1", "Banana oat porridge", "bowl", 1f), listOf(details.recipeId, details.title, details.servingUnit, details.servingSize))
        link("deep_link://plan?id=p1&name=Green%20start")
        // The plan id goes on as the "PLAN_ID" extra, and the name is not checked.
        assertEquals("p1", ViewsOnScreen.awaitScreen(PlanDetailsActivity::class.java).getStringExtra("PLAN_ID"))
        link("deep_link://goals")
        ViewsOnScreen.awaitScreen(UserGoalsActivity::class.java)
        link("deep_link://recipe-categories?name=Salads")
        val featured = ViewsOnScreen.awaitScreen(LogLandingActivity::class.java)
        // A category link opens the log landing in featured mode, with the category name as its
        // tag.
        assertEquals(MealType.MEAL_TYPE_FEATURED, featured.getSerializableExtra(LogLandingActivity.CHOSEN_MEAL_TYPE))
        assertEquals("Salads", featured.getStringExtra(LogLandingActivity.CHOSEN_CATEGORY_TAG))
        link("deep_link://diet-summary")
        ViewsOnScreen.awaitScreen(DietSummaryActivity::class.java)
        link("deep_link://store")
        // The store host switches to the plans tab inside HomeActivity, and either plans fragment
        // is accepted.
        AppTestSupport.idleUntil { home.supportFragmentManager.findFragmentById(R.id.home_activity_fragment_container).let { it is UserPlanStatusFragment || it is SubscriptionTiersFragment } }
        assertEquals(R.id.action_plans, home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).selectedItemId)
    }

    @Test
    fun anOutsideLinkGoesThroughTheSplashToItsScreen() {
        AppTestSupport.signInWithProfile(app, "outside@example.com")
        val link = "hintapp://recipe?id=1&name=Banana%20oat%20porridge&unit=bowl&size=1"
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // DeepLinkActivity starts a single screen, SplashScreen, with the link unchanged as its
        // data.
        Robolectric.buildActivity(DeepLinkActivity::class.java, view).setup()
        val splash = ViewsOnScreen.startedScreens().single()
        assertEquals(listOf(SplashScreen::class.java.name, link), listOf(splash.component?.className, splash.dataString))

        // nextStarted returns the Intent the splash starts, which must be HomeActivity with the
        // link as its "deep_link" extra.
        val home = AppTestSupport.nextStarted(Robolectric.buildActivity(SplashScreen::class.java, splash).setup().get())
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals(link, home.getStringExtra("deep_link"))
        // HomeActivity started afresh reaches the linked recipe.
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        // The hintapp scheme leads to the same recipe screen as the deep_link recipe host above.
        val details = ViewsOnScreen.awaitScreen(FoodDetailsActivity::class.java)
            .getParcelableExtra<FoodDetailsCartModel>(FoodDetailsActivity.FOOD_CART_MODEL)!!.cartItem!!
        assertEquals("1", details.recipeId)
    }
}
