package com.caltabex.hint.summaries

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.testing.AppTestSupport
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the day-summary tests share: a signed-in user with logs of today, and the dashboard's today section. */
object SummariesSupport {

    val today: Long get() = Utils.getLongDateInServerFormat(System.currentTimeMillis())

    /** Signs [email] in with a profile. */
    fun userWithProfile(email: String): LoginResult =
        AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), email)

    /** Signs [email] in with a profile and logs breakfast, water and workouts for today on the server, as a client. */
    fun userWithLogs(email: String): LoginResult =
        userWithProfile(email).also {
            val token = it.accessToken
            AppTestSupport.call("POST", "/api/logging/food_logging", mapOf("loggedDate" to today, "mealType" to "Breakfast",
                "recipes" to listOf(mapOf("recipeID" to 1), mapOf("recipeID" to 3))), token)
            AppTestSupport.call("POST", "/api/logging/water_logging", mapOf("loggedDate" to today, "water" to listOf(
                mapOf("measuredBy" to "Glass", "servingSize" to 2.0, "servingUnit" to "Glass"),
                mapOf("measuredBy" to "Bottles", "servingSize" to 1.0, "servingUnit" to "Litre"))), token)
            AppTestSupport.call("POST", "/api/logging/workouts", mapOf("loggedDate" to today, "workouts" to listOf(
                mapOf("id" to "w-running", "duration" to 30, "effort" to "moderate"),
                mapOf("id" to "w-yoga", "duration" to 20, "effort" to "light"))), token)
        }

    fun summary(path: String, login: LoginResult) = AppTestSupport.call("GET", path, token = login.accessToken)!!

    /** Opens HomeActivity on the dashboard and scrolls its list until the view [id] of its sections shows. */
    fun dashboardWith(id: Int): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        var position = 0
        AppTestSupport.idleUntil {
            val list = home.findViewById<RecyclerView>(R.id.fragment_dashboard_list)
            home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation).visibility == View.VISIBLE &&
                (home.findViewById<View>(id) != null || list != null && position < (list.adapter?.itemCount ?: 0) &&
                    list.scrollToPosition(position++).let { false })
        }
        return home
    }

    /** Taps the view [id] on the dashboard and returns the intent of the screen it starts. */
    fun tapOnDashboard(id: Int, target: Class<*>): Intent {
        val home = dashboardWith(id)
        home.findViewById<View>(id).performClick()
        return startedOf(home, target)
    }

    fun startedOf(activity: Activity, target: Class<*>): Intent {
        var intent: Intent?
        do {
            intent = shadowOf(activity).nextStartedActivity
        } while (intent != null && intent.component?.className != target.name)
        return intent ?: throw AssertionError("${target.simpleName} not started")
    }
}
