/*
 * Sets up notification channels, builds the reminder and deep-link notifications, keeps reminder
 * settings in Preferences and schedules each reminder as a one-time WorkManager request. Every
 * reminder kind has an on/off flag, a stored time string and a stored work-request id, and its
 * flag is ANDed with a master flag, so turning the master off suppresses every kind. The per-kind
 * alarm methods first cancel the request whose id is stored, if any. They then queue a new
 * NotificationReminderWorker request and save its id, but only if that kind is enabled. The time
 * setters only store, so the matching alarm method must run afterwards for a new time to take
 * effect.
 */
package com.caltabex.hint.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.user.ui.NotificationReminderWorker
import java.util.Calendar
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds no state of its own: every value it reads or writes lives in Preferences or WorkManager,
 * and each method is given the Context it needs.
 */
object NotificationHelper {

    /**
     * Channel ids, one per reminder kind. Each builder below posts on one of these, and
     * initNotificationChannels registers all of them on API 26 and above.
     */
    private const val CHANNEL_WATER_LOG_REMINDER_NOTIFICATION = "CHANNEL_WATER_LOG_REMINDER_NOTIFICATION"

    private const val CHANNEL_BF_LOG_REMINDER_NOTIFICATION = "CHANNEL_BF_LOG_REMINDER_NOTIFICATION"

    private const val CHANNEL_LUNCH_LOG_REMINDER_NOTIFICATION = "CHANNEL_LUNCH_LOG_REMINDER_NOTIFICATION"

    private const val CHANNEL_SNACKS_LOG_REMINDER_NOTIFICATION = "CHANNEL_SNACKS_LOG_REMINDER_NOTIFICATION"

    private const val CHANNEL_DINNER_LOG_REMINDER_NOTIFICATION = "CHANNEL_DINNER_LOG_REMINDER_NOTIFICATION"

    private const val CHANNEL_MORNING_WORKOUTS_LOG_REMINDER_NOTIFICATION = "CHANNEL_MORNING_WORKOUTS_LOG_REMINDER_NOTIFICATION"

    private const val CHANNEL_EVENING_WORKOUTS_LOG_REMINDER_NOTIFICATION = "CHANNEL_EVENING_WORKOUTS_LOG_REMINDER_NOTIFICATION"

    /**
     * Channel for the messages posted by showDeepLinkNotification.
     */
    private const val CHANNEL_DEEP_LINKS = "CHANNEL_DEEP_LINKS"

    /**
     * Master on/off flag. The string values of these keys are what Preferences stores under, so
     * changing a value loses what users already saved, while renaming a constant does not.
     */
    private const val USER_NOTIFICATIONS_KEY = "USER_NOTIFICATIONS_KEY"

    /**
     * Each kind has three keys: a *_NOTIFICATIONS_KEY on/off flag, a *_REMINDER_KEY time string,
     * and a *_REMINDER_ID_KEY holding the UUID string of the queued work request so that it can be
     * cancelled later.
     */
    private const val USER_BF_NOTIFICATIONS_KEY = "USER_BF_NOTIFICATIONS_KEY"

    private const val USER_BF_NOTIFICATIONS_REMINDER_KEY = "USER_BF_NOTIFICATIONS_REMINDER_KEY"

    const val USER_BF_NOTIFICATIONS_REMINDER_ID_KEY = "USER_BF_NOTIFICATIONS_REMINDER_ID_KEY"

    private const val USER_LUNCH_NOTIFICATIONS_KEY = "USER_LUNCH_NOTIFICATIONS_KEY"

    const val USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY = "USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY"

    private const val USER_LUNCH_NOTIFICATIONS_REMINDER_KEY = "USER_LUNCH_NOTIFICATIONS_REMINDER_KEY"

    private const val USER_SNACKS_NOTIFICATIONS_KEY = "USER_SNACKS_NOTIFICATIONS_KEY"

    const val USER_SNACKS_NOTIFICATIONS_REMINDER_ID_KEY = "USER_SNACKS_NOTIFICATIONS_REMINDER_ID_KEY"

    private const val USER_SNACKS_NOTIFICATIONS_REMINDER_KEY = "USER_SNACKS_NOTIFICATIONS_REMINDER_KEY"

    private const val USER_DINNER_NOTIFICATIONS_KEY = "USER_DINNER_NOTIFICATIONS_KEY"

    const val USER_DINNER_NOTIFICATIONS_REMINDER_ID_KEY = "USER_DINNER_NOTIFICATIONS_REMINDER_ID_KEY"

    private const val USER_DINNER_NOTIFICATIONS_REMINDER_KEY = "USER_DINNER_NOTIFICATIONS_REMINDER_KEY"

    private const val USER_WATER_NOTIFICATIONS_KEY = "USER_WATER_NOTIFICATIONS_KEY"

    const val WATER_NOTIFICATIONS_REMINDER_ID_KEY = "WATER_NOTIFICATIONS_REMINDER_ID_KEY"

    /**
     * The stored key string differs in wording from the constant's name; the string, not the name,
     * locates the saved value.
     */
    private const val USER_WATER_NOTIFICATIONS_REMINDER_KEY = "USER_WATER_NOTIFICATIONS_REMINDERS_KEY"

    private const val USER_MORNING_WORKOUTS_NOTIFICATIONS_KEY = "USER_MORNING_WORKOUTS_NOTIFICATIONS_KEY"

    const val USER_MORNING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY = "USER_MORNING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY"

    private const val USER_MORNING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY = "USER_MORNING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY"

    private const val USER_EVENING_WORKOUTS_NOTIFICATIONS_KEY = "USER_EVENING_WORKOUTS_NOTIFICATIONS_KEY"

    const val USER_EVENING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY = "USER_EVENING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY"

    private const val USER_EVENING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY = "USER_EVENING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY"

    /**
     * Input-data key under which each work request carries which reminder it is for; the
     * KEY_*_REMINDER_ID constants below are the values put there.
     */
    const val KEY_REMINDER_ID = "KEY_REMINDER_ID"

    const val KEY_WATER_REMINDER_ID = "KEY_WATER_REMINDER_ID"

    const val KEY_BF_REMINDER_ID = "KEY_BF_REMINDER_ID"

    const val KEY_LUNCH_REMINDER_ID = "KEY_LUNCH_REMINDER_ID"

    const val KEY_SNACKS_REMINDER_ID = "KEY_SNACKS_REMINDER_ID"

    const val KEY_DINNER_REMINDER_ID = "KEY_DINNER_REMINDER_ID"

    const val KEY_MORNING_WORKOUT_REMINDER_ID = "KEY_MORNING_WORKOUT_REMINDER_ID"

    const val KEY_EVENING_WORKOUT_REMINDER_ID = "KEY_EVENING_WORKOUT_REMINDER_ID"

    /**
     * Kept as a string because the water interval is stored like the other time strings and parsed
     * with toLong when scheduling. A non-numeric stored value makes that parse throw.
     */
    private const val DEFAULT_WATER_LOG_REMINDER_HOURS = "4"

    /**
     * The clock defaults use the "hh:mm AM" or "hh:mm PM" shape that setReminderAlarm parses. A
     * new default must keep the space before AM or PM, or the minute part fails toInt.
     */
    private const val DEFAULT_MORNING_ALARM_TIME = "09:00 AM"

    private const val DEFAULT_LUNCH_ALARM_TIME = "01:00 PM"

    private const val DEFAULT_DINNER_ALARM_TIME = "09:00 PM"

    private const val DEFAULT_MORNING_SNACKS_TIME = "05:00 PM"

    private const val DEFAULT_AM_WORKOUT_ALARM_TIME = "07:00 AM"

    private const val DEFAULT_PM_WORKOUT_ALARM_TIME = "06:00 PM"

    /**
     * Registers every channel at default importance. Creating a channel whose id already exists
     * does not reset its importance, so calling this on each start keeps any importance the user
     * changed.
     */
    fun initNotificationChannels(context: Context) {

        // Channel objects exist only from API 26. Below that level the builders' channel ids are
        // ignored, so nothing needs registering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val waterReminderDescription = context.getString(R.string.channel_water_log_reminder_desc)
            val waterReminderChannel = NotificationChannel(CHANNEL_WATER_LOG_REMINDER_NOTIFICATION, context.getString(
                R.string.water_reminders), NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = waterReminderDescription
            }

            val bfReminderDescription = context.getString(R.string.channel_bf_log_reminder_desc)
            val bfReminderChannel = NotificationChannel(CHANNEL_BF_LOG_REMINDER_NOTIFICATION, context.getString(
                R.string.lbl_breakfast), NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = bfReminderDescription
            }

            // The general channel takes its id, name and description from string resources rather
            // than from constants in this object.
            val channelId = context.getString(R.string.default_notification_channel_id)
            val channelName = context.getString(R.string.default_notification_channel_name)
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = context.getString(R.string.default_notification_channel_description)
            }

            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(waterReminderChannel)
            notificationManager.createNotificationChannel(bfReminderChannel)
            notificationManager.createNotificationChannel(channel)
            // Unlike the channels above, this channel's name and the five names below are literals
            // rather than string resources.
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_DEEP_LINKS, "Push Notifications", NotificationManager.IMPORTANCE_DEFAULT))
            // The other reminders post on these channels.
            listOf(CHANNEL_LUNCH_LOG_REMINDER_NOTIFICATION to "Lunch", CHANNEL_SNACKS_LOG_REMINDER_NOTIFICATION to "Snacks",
                CHANNEL_DINNER_LOG_REMINDER_NOTIFICATION to "Dinner", CHANNEL_MORNING_WORKOUTS_LOG_REMINDER_NOTIFICATION to "Morning workouts",
                CHANNEL_EVENING_WORKOUTS_LOG_REMINDER_NOTIFICATION to "Evening workouts").forEach { (id, name) ->
                notificationManager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
    }

    /**
     * Builds the water reminder. Tapping it opens HomeActivity with the "LOG_WATER_ENTRY" launch
     * argument, and auto-cancel removes it. Any Throwable while building is logged and turned into
     * null, so callers must handle a null result.
     */
    fun getWaterLoggingNotification(context: Context): Notification? {

        try {
            // The request code is random in 0 until Int.MAX_VALUE, so separate calls get distinct
            // PendingIntents instead of matching and reusing an earlier one. FLAG_UPDATE_CURRENT
            // matters only if two codes collide. FLAG_IMMUTABLE is required for apps targeting
            // Android 12 and above.
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_WATER_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The channel id must match one registered in initNotificationChannels for this to
            // appear on API 26+. The description serves both as the expanded big text and as the
            // collapsed content text.
            val builder = NotificationCompat.Builder(context, CHANNEL_WATER_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.water_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.water_reminders_desc)))
                .setContentText(context.getString(R.string.water_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            // localizedMessage can be null, so an empty string is logged instead.
            Log.e("Water Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Same construction as the water reminder, using the breakfast channel, the bf strings and the
     * "LOG_BF_ENTRY" argument. Returns null if building throws.
     */
    fun getBfLoggingNotification(context: Context): Notification? {
        try {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_BF_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_BF_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.bf_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.bf_reminders_desc)))
                .setContentText(context.getString(R.string.bf_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            Log.e("Bf Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Lunch variant: its own channel, the lunch strings and the "LOG_LUNCH_ENTRY" argument.
     * Returns null on any failure.
     */
    fun getLunchLoggingNotification(context: Context): Notification? {
        try {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_LUNCH_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_LUNCH_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.lunch_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.lunch_reminders_desc)))
                .setContentText(context.getString(R.string.lunch_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            Log.e("Bf Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Snacks variant, with the "LOG_SNACKS_ENTRY" argument and the snacks channel. Returns null on
     * any failure.
     */
    fun getSnacksLoggingNotification(context: Context): Notification? {
        try {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_SNACKS_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_SNACKS_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.snacks_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.snacks_reminders_desc)))
                .setContentText(context.getString(R.string.snacks_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            Log.e("Bf Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Dinner variant, with the "LOG_DINNER_ENTRY" argument and the dinner channel. Returns null on
     * any failure.
     */
    fun getDinnerLoggingNotification(context: Context): Notification? {
        try {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_DINNER_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_DINNER_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.dinner_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.dinner_reminders_desc)))
                .setContentText(context.getString(R.string.dinner_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            Log.e("Bf Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Morning-workout variant, with the "LOG_MORNING_WORKOUT_ENTRY" argument and its own channel.
     * Returns null on any failure.
     */
    fun getMorningWorkoutsLoggingNotification(context: Context): Notification? {
        try {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_MORNING_WORKOUT_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_MORNING_WORKOUTS_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.morning_workouts_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.morning_workouts_reminders_desc)))
                .setContentText(context.getString(R.string.morning_workouts_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            Log.e("Bf Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Evening-workout variant, with the "LOG_EVENING_WORKOUT_ENTRY" argument and its own channel.
     * Returns null on any failure.
     */
    fun getEveningWorkoutsLoggingNotification(context: Context): Notification? {
        try {
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntent(context, "LOG_EVENING_WORKOUT_ENTRY"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_EVENING_WORKOUTS_LOG_REMINDER_NOTIFICATION)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.evening_workout_reminders_title))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.evening_workout_reminders_desc)))
                .setContentText(context.getString(R.string.evening_workout_reminders_desc))

            return builder.build()
        } catch (t: Throwable) {
            Log.e("Bf Log Reminder", t.localizedMessage ?: "")
            return null
        }
    }

    /**
     * Master switch. Every per-kind enabled check ANDs this value in, so it gates all scheduling.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        return Preferences.getPrefValue(context, USER_NOTIFICATIONS_KEY, true) // DEFAULT VALUE = TRUE
    }

    /**
     * Writes and reschedules only when the value actually changes. All kinds are rescheduled
     * because each kind's effective state depends on this flag: turning it off cancels every
     * stored request, and turning it on queues the kinds whose own flag is set.
     */
    fun setNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_NOTIFICATIONS_KEY, enabled)
            setAllReminderAlarms(context)
        }
    }

    /**
     * Effective breakfast state: the master flag AND the breakfast flag, which is true when never
     * set.
     */
    fun areBfNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_BF_NOTIFICATIONS_KEY, true) // DEFAULT VALUE = TRUE
    }

    /**
     * Compares against the effective state, not the stored flag. Example: with the master off and
     * the breakfast flag true, setBfNotificationsEnabled(false) writes nothing.
     * setBfNotificationsEnabled(true) stores true and reschedules, but nothing is queued while the
     * master stays off.
     */
    fun setBfNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areBfNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_BF_NOTIFICATIONS_KEY, enabled)
            setBfReminderAlarm(context)
        }
    }

    /**
     * Falls back to 09:00 AM through both the default argument and the elvis, so callers always
     * get a non-null time string.
     */
    fun getBfReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_BF_NOTIFICATIONS_REMINDER_KEY, DEFAULT_MORNING_ALARM_TIME) ?: DEFAULT_MORNING_ALARM_TIME
    }

    /**
     * Only stores the time. Call setBfReminderAlarm afterwards, or the request already queued
     * still fires at the old time.
     */
    fun setBfReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_BF_NOTIFICATIONS_REMINDER_KEY, time)
    }

    /**
     * Effective lunch state: the master flag AND the lunch flag, true when unset.
     */
    fun areLunchNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_LUNCH_NOTIFICATIONS_KEY, true) // DEFAULT VALUE = TRUE
    }

    /**
     * Same change-only rule as breakfast: it compares the effective state, then stores and
     * reschedules lunch alone.
     */
    fun setLunchNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areLunchNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_LUNCH_NOTIFICATIONS_KEY, enabled)
            setLunchReminderAlarm(context)
        }
    }

    /**
     * Store only; setLunchReminderAlarm must follow for the new time to be used.
     */
    fun setLunchReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_LUNCH_NOTIFICATIONS_REMINDER_KEY, time)
    }

    fun getLunchReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_LUNCH_NOTIFICATIONS_REMINDER_KEY, DEFAULT_LUNCH_ALARM_TIME) ?: DEFAULT_LUNCH_ALARM_TIME
    }

    /**
     * Effective snacks state: the master flag AND the snacks flag, true when unset.
     */
    fun areSnacksNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_SNACKS_NOTIFICATIONS_KEY, true) // DEFAULT VALUE = TRUE
    }

    fun setSnacksNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areSnacksNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_SNACKS_NOTIFICATIONS_KEY, enabled)
            setSnacksReminderAlarm(context)
        }
    }

    /**
     * Store only; setSnacksReminderAlarm must follow for the new time to be used.
     */
    fun setSnacksReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_SNACKS_NOTIFICATIONS_REMINDER_KEY, time)
    }

    fun getSnacksReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_SNACKS_NOTIFICATIONS_REMINDER_KEY, DEFAULT_MORNING_SNACKS_TIME)
            ?: DEFAULT_MORNING_SNACKS_TIME
    }

    /**
     * Effective dinner state: the master flag AND the dinner flag, true when unset.
     */
    fun areDinnerNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_DINNER_NOTIFICATIONS_KEY, true) // DEFAULT VALUE = TRUE
    }

    fun setDinnerNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areDinnerNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_DINNER_NOTIFICATIONS_KEY, enabled)
            setDinnerReminderAlarm(context)
        }
    }

    /**
     * Store only; setDinnerReminderAlarm must follow for the new time to be used.
     */
    fun setDinnerReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_DINNER_NOTIFICATIONS_REMINDER_KEY, time)
    }

    fun getDinnerReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_DINNER_NOTIFICATIONS_REMINDER_KEY, DEFAULT_DINNER_ALARM_TIME)
            ?: DEFAULT_DINNER_ALARM_TIME
    }

    /**
     * Water reminders are off until enabled (false when unset), unlike the meal reminders.
     */
    fun areWaterNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_WATER_NOTIFICATIONS_KEY, false) // DEFAULT VALUE = FALSE
    }

    fun setWaterNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areWaterNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_WATER_NOTIFICATIONS_KEY, enabled)
            setWaterReminderAlarm(context)
        }
    }

    /**
     * Stores a number of hours as a string, not a clock time, because setWaterReminderAlarm parses
     * it with toLong.
     */
    fun setWaterReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_WATER_NOTIFICATIONS_REMINDER_KEY, time)
    }

    fun getWaterReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_WATER_NOTIFICATIONS_REMINDER_KEY, DEFAULT_WATER_LOG_REMINDER_HOURS)
            ?: DEFAULT_WATER_LOG_REMINDER_HOURS
    }

    /**
     * Morning workouts are also off until enabled, while evening workouts default to on.
     */
    fun areMorningWorkoutsNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_MORNING_WORKOUTS_NOTIFICATIONS_KEY, false) // DEFAULT VALUE = FALSE
    }

    fun setMorningWorkoutsNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areMorningWorkoutsNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_MORNING_WORKOUTS_NOTIFICATIONS_KEY, enabled)
            setMorningWorkoutsReminderAlarm(context)
        }
    }

    /**
     * Store only; setMorningWorkoutsReminderAlarm must follow for the new time to be used.
     */
    fun setMorningWorkoutsReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_MORNING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY, time)
    }

    fun getMorningWorkoutsReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_MORNING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY, DEFAULT_AM_WORKOUT_ALARM_TIME)
            ?: DEFAULT_AM_WORKOUT_ALARM_TIME
    }

    fun areEveningWorkoutsNotificationsEnabled(context: Context): Boolean {
        return areNotificationsEnabled(context) && Preferences.getPrefValue(context, USER_EVENING_WORKOUTS_NOTIFICATIONS_KEY, true) // DEFAULT VALUE = TRUE
    }

    fun setEveningWorkoutsNotificationsEnabled(context: Context, enabled: Boolean) {
        if (areEveningWorkoutsNotificationsEnabled(context) != enabled) {
            Preferences.setPrefValue(context, USER_EVENING_WORKOUTS_NOTIFICATIONS_KEY, enabled)
            setEveningWorkoutsReminderAlarm(context)
        }
    }

    /**
     * Store only; setEveningWorkoutsReminderAlarm must follow for the new time to be used.
     */
    fun setEveningWorkoutsReminderTime(context: Context, time: String) {
        Preferences.setPrefValue(context, USER_EVENING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY, time)
    }

    fun getEveningWorkoutsReminderTime(context: Context): String {
        return Preferences.getPrefString(context, USER_EVENING_WORKOUTS_NOTIFICATIONS_REMINDER_KEY, DEFAULT_PM_WORKOUT_ALARM_TIME)
            ?: DEFAULT_PM_WORKOUT_ALARM_TIME
    }

    /**
     * The next water reminder goes out at a full hour, the set number of hours ahead. For example,
     * at 10:45 with 4 hours the delay is 15 minutes plus 3 hours. Only one queued request is kept:
     * the stored one is cancelled before a new one is queued.
     */
    fun setWaterReminderAlarm(context: Context) {
        // Only the current minute is read, so the target lands on a full hour offset by the
        // current seconds. For example, 10:45:30 with 4 hours fires at about 14:00:30.
        val hours = getWaterReminderTime(context).toLong()
        val calendarInstance = Calendar.getInstance()
        var minutes = calendarInstance.get(Calendar.MINUTE).toLong()
        // At exactly minute 0 this gives 60, not 0. So at 10:00 with 4 hours the delay is 60 + 180
        // = 240 minutes, firing at 14:00. With 1 hour, the line below adds nothing and the
        // reminder fires at the next full hour.
        minutes = 60 - minutes % 60 // Minutes left until the next full hour
        minutes += (hours - 1) * 60
        // Cancelling before the enabled check also handles disabling: the old request is dropped
        // and nothing new is queued. UUID.fromString throws if the stored string is not a UUID.
        val existingWorkId = Preferences.getPrefString(context, WATER_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }
        if (areWaterNotificationsEnabled(context)) {
            // The worker receives KEY_WATER_REMINDER_ID under the KEY_REMINDER_ID input key.
            val data = workDataOf(KEY_REMINDER_ID to KEY_WATER_REMINDER_ID)
            val notificationWork = OneTimeWorkRequestBuilder<NotificationReminderWorker>()
                .setInitialDelay(minutes.toLong(), TimeUnit.MINUTES)
                .setInputData(data)
                .build()
            WorkManager.getInstance().enqueue(notificationWork)
            // Saving the new id is what lets the next call cancel this request.
            Preferences.setPrefValue(context, WATER_NOTIFICATIONS_REMINDER_ID_KEY, notificationWork.id.toString())
        }
    }

    /**
     * Queues one NotificationReminderWorker request for the next occurrence of reminderTime,
     * passing workId as input and saving the request id under notificationWorkIdKey. It cancels
     * nothing itself; the per-kind alarm methods do that before calling it. reminderTime must be
     * "hh:mm AM" or "hh:mm PM", otherwise the split or toInt throws.
     */
    fun setReminderAlarm(context: Context, notificationWorkIdKey: String, workId: String, reminderTime: String) {
        // 08:37 AM | 08:37 PM
        val time: String = reminderTime.replace(" AM", "").replace(" PM", "").trim() // 08:37
        var hours = time.split(":").get(0).toInt()
        val minutes = time.split(":").get(1).toInt()
        // Converts 12-hour time to 24-hour time: "01:00 PM" gives 13, "12:15 PM" stays 12, "12:30
        // AM" becomes 0, and other AM hours are unchanged.
        if (reminderTime.contains("PM")) {
            if (hours != 12) {
                hours += 12
            }
        } else if (reminderTime.contains("AM") && hours == 12) {
            hours = 0
        }
        // Both calendars start at the current instant, and only the target's hour and minute are
        // replaced. Its seconds and milliseconds therefore match now, and the delay comes out as
        // whole minutes apart from the time between the two getInstance calls.
        val calendarReminder = Calendar.getInstance()
        val currentCalendarReminder = Calendar.getInstance()
        calendarReminder.set(Calendar.HOUR_OF_DAY, hours)
        calendarReminder.set(Calendar.MINUTE, minutes)
        Log.d("Reminder", currentCalendarReminder.get(Calendar.HOUR_OF_DAY).toString())
        Log.d("Reminder", hours.toString())
        // A target equal to the current minute counts as passed, so it moves to tomorrow instead
        // of firing at once. Example: at 14:05, a 01:00 PM reminder has 14 > 13 and becomes 13:00
        // tomorrow, a delay of 22 h 55 min. At 12:40 it stays today, 20 minutes ahead.
        if (((currentCalendarReminder.get(Calendar.HOUR_OF_DAY) > hours)) || ((currentCalendarReminder.get(Calendar.HOUR_OF_DAY) == hours) && (currentCalendarReminder.get(Calendar.MINUTE) >= minutes))) {
            // Calendar is lenient by default, so adding one to the last day of a month rolls into
            // the next month.
            calendarReminder.set(Calendar.DAY_OF_MONTH, calendarReminder.get(Calendar.DAY_OF_MONTH) + 1) // Set the alarm to the next day
        }
        // The difference in milliseconds between target and now becomes the initial delay of the
        // request.
        val customDelay = calendarReminder.timeInMillis - currentCalendarReminder.timeInMillis
        val data = workDataOf(KEY_REMINDER_ID to workId)
        val notificationWork = OneTimeWorkRequestBuilder<NotificationReminderWorker>()
            .setInitialDelay(customDelay, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()
        WorkManager.getInstance().enqueue(notificationWork)
        // Stored so the next per-kind alarm call can cancel this request before queuing another.
        Preferences.setPrefValue(context, notificationWorkIdKey, notificationWork.id.toString())
    }
    /**
     * Cancels any queued breakfast request, then queues a new one at the stored breakfast time
     * only if breakfast is effectively enabled. Because it cancels first, calling it twice still
     * leaves at most one request.
     */
    fun setBfReminderAlarm(context: Context) {
        val existingWorkId = Preferences.getPrefString(context, USER_BF_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }

        if (!areBfNotificationsEnabled(context)) {
            return
        }

        setReminderAlarm(context, USER_BF_NOTIFICATIONS_REMINDER_ID_KEY, KEY_BF_REMINDER_ID, getBfReminderTime(context))
    }

    /**
     * Lunch counterpart of setBfReminderAlarm: cancel the stored request, then queue at the lunch
     * time only when lunch is effectively enabled.
     */
    fun setLunchReminderAlarm(context: Context) {
        val existingWorkId = Preferences.getPrefString(context, USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }

        if (!areLunchNotificationsEnabled(context)) {
            return
        }

        setReminderAlarm(context, USER_LUNCH_NOTIFICATIONS_REMINDER_ID_KEY, KEY_LUNCH_REMINDER_ID, getLunchReminderTime(context))
    }

    /**
     * Snacks counterpart: cancel the stored request, then queue at the snacks time only when
     * snacks reminders are effectively enabled.
     */
    fun setSnacksReminderAlarm(context: Context) {
        val existingWorkId = Preferences.getPrefString(context, USER_SNACKS_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }

        if (!areSnacksNotificationsEnabled(context)) {
            return
        }

        setReminderAlarm(context, USER_SNACKS_NOTIFICATIONS_REMINDER_ID_KEY, KEY_SNACKS_REMINDER_ID, getSnacksReminderTime(context))
    }

    /**
     * Dinner counterpart: cancel the stored request, then queue at the dinner time only when
     * dinner reminders are effectively enabled.
     */
    fun setDinnerReminderAlarm(context: Context) {
        val existingWorkId = Preferences.getPrefString(context, USER_DINNER_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }

        if (!areDinnerNotificationsEnabled(context)) {
            return
        }

        setReminderAlarm(context, USER_DINNER_NOTIFICATIONS_REMINDER_ID_KEY, KEY_DINNER_REMINDER_ID, getDinnerReminderTime(context))
    }

    /**
     * Morning-workout counterpart. Since its flag defaults to false, nothing is queued until the
     * user turns it on.
     */
    fun setMorningWorkoutsReminderAlarm(context: Context) {
        val existingWorkId = Preferences.getPrefString(context, USER_MORNING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }

        if (!areMorningWorkoutsNotificationsEnabled(context)) {
            return
        }

        setReminderAlarm(context, USER_MORNING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY, KEY_MORNING_WORKOUT_REMINDER_ID, getMorningWorkoutsReminderTime(context))
    }

    /**
     * Evening-workout counterpart: cancel the stored request, then queue at the evening time when
     * enabled.
     */
    fun setEveningWorkoutsReminderAlarm(context: Context) {
        val existingWorkId = Preferences.getPrefString(context, USER_EVENING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY)
        if (!existingWorkId.isNullOrEmpty()) {
            WorkManager.getInstance().cancelWorkById(UUID.fromString(existingWorkId))
        }

        if (!areEveningWorkoutsNotificationsEnabled(context)) {
            return
        }

        setReminderAlarm(context, USER_EVENING_WORKOUT_NOTIFICATIONS_REMINDER_ID_KEY, KEY_EVENING_WORKOUT_REMINDER_ID, getEveningWorkoutsReminderTime(context))
    }

    /**
     * Rebuilds every kind from the stored settings. Each call cancels before it queues, so
     * repeated calls do not stack requests. The order does not matter, because each kind uses its
     * own id key.
     */
    fun setAllReminderAlarms(context: Context) {
        setWaterReminderAlarm(context)
        setBfReminderAlarm(context)
        setLunchReminderAlarm(context)
        setSnacksReminderAlarm(context)
        setDinnerReminderAlarm(context)
        setMorningWorkoutsReminderAlarm(context)
        setEveningWorkoutsReminderAlarm(context)
    }

    /**
     * Posts a notification immediately on the deep-link channel. Tapping it opens HomeActivity
     * through getLaunchIntentForDeepLinks with the given action. Title and message may be null and
     * are passed to the builder as they are. Failures are only logged.
     */
    fun showDeepLinkNotification(context: Context, action: String, title: String?, message: String?) {
        try {
            // The manager is obtained from Hint.applicationContext, while the PendingIntent and
            // builder use the context argument.
            val notificationManager = NotificationManagerCompat.from(Hint.applicationContext)
            val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(Integer.MAX_VALUE),
                HomeActivity.getLaunchIntentForDeepLinks(context,action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_DEEP_LINKS)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)

            val deepLinkNotification = builder.build()
            // The id is the current time in milliseconds truncated to an Int, so notifications
            // posted in different milliseconds do not replace each other. Two posted in the same
            // millisecond would share an id, and the later one would replace the earlier.
            notificationManager.notify(System.currentTimeMillis().toInt(), deepLinkNotification)
        } catch (t: Throwable) {
            Log.e("Deep Link Reminder", t.localizedMessage ?: "")
        }
    }

}
