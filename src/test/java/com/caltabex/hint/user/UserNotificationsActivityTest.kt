/*
 * Robolectric tests of the reminder settings and the worker they schedule. The id of each
 * reminder's queued WorkManager request is kept in Preferences under its own key; queued() reads
 * that id back and asks WorkManager for the request's state. runReminder builds WorkerParameters
 * by hand and runs NotificationReminderWorker directly. This lets the test check the posted
 * notification, the re-arming under a new id and the tap intent without waiting out the scheduled
 * delay. The first test drives the switches and follows the lunch reminder into HomeActivity and
 * the lunch log; the second runs the workout, water and snacks reminders and checks the water
 * delay.
 */
package com.caltabex.hint.user

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.caltabex.hint.R
import com.caltabex.hint.common.NotificationHelper
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.NotificationReminderWorker
import com.caltabex.hint.user.ui.UserNotificationsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/** The reminder switches queue WorkManager work; the work posts on its channel, re-arms and opens the log. */
@RunWith(RobolectricTestRunner::class)
class UserNotificationsActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Gives null when no id is stored or the stored id is empty; otherwise it blocks on
     * WorkManager for that request's state. Stored text that is not a UUID makes fromString throw.
     */
    private fun queued(idKey: String): WorkInfo.State? = Preferences.getPrefString(context, idKey)?.ifEmpty { null }
        ?.let { WorkManager.getInstance(context).getWorkInfoById(UUID.fromString(it)).get()?.state }

    private fun runReminder(reminderId: String): ListenableWorker.Result {
        val wm = WorkManager.getInstance(context) as WorkManagerImpl
        // The input carries only the reminder id under KEY_REMINDER_ID. The request id is new and
        // random, tags are empty and the run count is 0. The executors and the progress and
        // foreground updaters come from the live WorkManager, so the worker's follow-up work goes
        // through it.
        val params = WorkerParameters(UUID.randomUUID(), Data.Builder().putString("KEY_REMINDER_ID", reminderId).build(),
            emptyList(), WorkerParameters.RuntimeExtras(), 0, wm.configuration.executor, wm.workTaskExecutor,
            wm.configuration.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // startWork is called directly and its future awaited, so the worker's result is returned
        // synchronously.
        return NotificationReminderWorker(context, params).startWork().get()
    }

    @Test
    fun switchesQueueWorkAndTheLunchReminderOpensTheLunchLog() {
        AppTestSupport.signInWithProfile(context, "reminders@example.com")
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserNotificationsActivity.launchActivity(caller)
        val screen = Robolectric.buildActivity(UserNotificationsActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // A fresh profile shows these times before anything is changed.
        assertEquals("01:00 PM", screen.findViewById<TextView>(R.id.activity_user_notifications_blunch_reminder_button).text.toString())
        assertEquals("Every 4 hours", screen.findViewById<TextView>(R.id.activity_user_notifications_water_reminder_button).text.toString())

        // Lunch off cancels its work and hides its time; on again queues new work.
        screen.findViewById<View>(R.id.activity_user_notifications_lunch_meals_container).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_user_notifications_blunch_reminder_button).visibility)
        screen.findViewById<View>(R.id.activity_user_notifications_lunch_meals_container).performClick()
        // The stored id now points at newly queued lunch work.
        assertEquals(WorkInfo.State.ENQUEUED, queued(NotificationHelper.USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY))

        // The master switch off cancels every reminder and hides the list.
        screen.findViewById<View>(R.id.activity_user_notifications_container).performClick()
        assertEquals(false, screen.findViewById<AppCompatToggleButton>(R.id.activity_user_notifications).isChecked)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_user_notifications_reminders_container).visibility)
        // Cancelling keeps the stored id, which is why the lunch request can still be looked up
        // and is seen as CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, queued(NotificationHelper.USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY))
        screen.findViewById<View>(R.id.activity_user_notifications_container).performClick()
        // Turning the master switch back on queues the meal reminders again, dinner among them.
        assertEquals(WorkInfo.State.ENQUEUED, queued(NotificationHelper.USER_DINNER_NOTIFICATIONS_REMINDER_ID_KEY))
        // Kept to prove that the worker replaces the stored id when it re-arms.
        val lunchWork = Preferences.getPrefString(context, NotificationHelper.USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY)

        // The lunch work runs: it posts on an existing channel and arms the next lunch.
        assertEquals(ListenableWorker.Result.success(), runReminder(NotificationHelper.KEY_LUNCH_REMINDER_ID))
        assertNotEquals(lunchWork, Preferences.getPrefString(context, NotificationHelper.USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY))
        assertEquals(WorkInfo.State.ENQUEUED, queued(NotificationHelper.USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY))
        val manager = context.getSystemService(NotificationManager::class.java)
        // single() requires that exactly one notification has been posted so far, the lunch one.
        val posted = shadowOf(manager).allNotifications.single()
        // The channel must be registered with the manager; the test fails if the notification
        // names a channel that was never created.
        assertNotNull(manager.getNotificationChannel(posted.channelId))
        assertEquals(context.getString(R.string.lunch_reminders_title), shadowOf(posted).contentTitle.toString())

        // Tapping it starts HomeActivity afresh, which opens the lunch log.
        val tap = shadowOf(posted.contentIntent).savedIntent
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // it acts once its transformation layout takes starts
        // peekNextStartedActivity leaves the intent in place, so it can be taken again below to
        // read its meal type.
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity()?.component?.className == LogLandingActivity::class.java.name }
        assertEquals(com.caltabex.hint.log.server.model.MealType.MEAL_TYPE_LUNCH,
            shadowOf(home).nextStartedActivity.getSerializableExtra(LogLandingActivity.CHOSEN_MEAL_TYPE))
    }

    @Test
    fun everyWorkoutAndWaterReminderPostsOnItsChannelAndRearms() {
        AppTestSupport.startHost()
        // Water and morning workouts are off until chosen.
        NotificationHelper.setWaterNotificationsEnabled(context, true)
        NotificationHelper.setMorningWorkoutsNotificationsEnabled(context, true)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Maps each worker input id to the preference key where that reminder's next request id is
        // kept.
        mapOf(
            NotificationHelper.KEY_MORNING_WORKOUT_REMINDER_ID to NotificationHelper.USER_MORNING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY,
            NotificationHelper.KEY_EVENING_WORKOUT_REMINDER_ID to NotificationHelper.USER_EVENING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY,
            NotificationHelper.KEY_WATER_REMINDER_ID to NotificationHelper.WATER_NOTIFICATIONS_REMINDER_ID_KEY,
            NotificationHelper.KEY_SNACKS_REMINDER_ID to NotificationHelper.USER_SNACKS_NOTIFICATIONS_REMINDER_ID_KEY
        ).forEach { (reminder, idKey) ->
            runReminder(reminder)
            // The reminder id is the assertion message, naming the reminder that failed to re-arm.
            assertEquals(reminder, WorkInfo.State.ENQUEUED, queued(idKey))
        }
        shadowOf(manager).allNotifications.forEach { assertNotNull(it.channelId, manager.getNotificationChannel(it.channelId)) }
        // Four runs give four notifications, so no reminder overwrote another's.
        assertEquals(4, shadowOf(manager).allNotifications.size)
        // Each notification keeps its own target: a later one does not rewrite an earlier one's tap.
        assertEquals(setOf("LOG_MORNING_WORKOUT_ENTRY", "LOG_EVENING_WORKOUT_ENTRY", "LOG_WATER_ENTRY", "LOG_SNACKS_ENTRY"),
            shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("LOG_MODE") }.toSet())
        // The water work waits the chosen number of hours, to a full hour.
        NotificationHelper.setWaterReminderTime(context, "3")
        NotificationHelper.setWaterReminderAlarm(context)
        val wm = WorkManager.getInstance(context) as WorkManagerImpl
        assertEquals(WorkInfo.State.ENQUEUED, queued(NotificationHelper.WATER_NOTIFICATIONS_REMINDER_ID_KEY))
        val id = Preferences.getPrefString(context, NotificationHelper.WATER_NOTIFICATIONS_REMINDER_ID_KEY)!!
        var delay = 0L
        // The work spec is read on its own thread; join() makes the delay written there visible
        // here.
        thread { delay = wm.workDatabase.workSpecDao().getWorkSpec(id)!!.initialDelay }.join()
        // Bounds are in milliseconds: at most 3 h, and at least 2 h plus one minute. Rounding to
        // the full hour may therefore cut the wait by up to 59 minutes.
        assert(delay in 2 * 3600_000L + 60_000L..3 * 3600_000L) { "delay $delay" }
    }
}
