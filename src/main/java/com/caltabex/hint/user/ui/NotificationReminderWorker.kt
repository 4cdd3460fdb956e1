/*
 * Runs as a WorkManager job that handles one reminder type per run, picked from the string stored
 * under "KEY_REMINDER_ID" in the work input. Each of the seven recognised ids calls its own pair
 * of NotificationHelper methods: first the matching set...ReminderAlarm call, then the matching
 * get...LoggingNotification call. When that notification is not null, it is posted through
 * NotificationManagerCompat. Every recognised branch completes the future with success, and any
 * other id ends the run with an exception instead.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.app.NotificationManagerCompat
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.NotificationHelper
import com.google.common.util.concurrent.ListenableFuture
import java.util.Random

/**
 * Handles one reminder per run, chosen by the "KEY_REMINDER_ID" input string. Each branch re-arms
 * its next alarm and then posts a logging notification.
 */
class NotificationReminderWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {

    /**
     * All work happens synchronously inside the getFuture resolver, so the returned future is
     * already settled by the time startWork returns.
     */
    override fun startWork(): ListenableFuture<Result> {
        // A missing key gives null here, which matches no branch and so lands in the else case.
        val id = inputData.getString("KEY_REMINDER_ID")

        return CallbackToFutureAdapter.getFuture { completer ->
            when (id) {
                "KEY_WATER_REMINDER_ID" -> {
                    NotificationHelper.setWaterReminderAlarm(applicationContext)
                    // If the helper returns null, nothing is posted, but the alarm call above has
                    // already run and the branch still reports success. The notification id adds a
                    // random int to the low 32 bits of the current time, wrapping on overflow, so
                    // ids rarely repeat and a new reminder usually does not replace an earlier
                    // one. For example, a time of 0x1_0000_0005 ms truncates to 5 before the
                    // random offset is added.
                    NotificationHelper.getWaterLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                "KEY_LUNCH_REMINDER_ID" -> {
                    // Same order as the water branch: the alarm is set first, then the optional
                    // notification is posted, then success is reported.
                    NotificationHelper.setLunchReminderAlarm(applicationContext)
                    NotificationHelper.getLunchLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                "KEY_DINNER_REMINDER_ID" -> {
                    NotificationHelper.setDinnerReminderAlarm(applicationContext)
                    NotificationHelper.getDinnerLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                "KEY_BF_REMINDER_ID" -> {
                    NotificationHelper.setBfReminderAlarm(applicationContext)
                    NotificationHelper.getBfLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                "KEY_MORNING_WORKOUT_REMINDER_ID" -> {
                    NotificationHelper.setMorningWorkoutsReminderAlarm(applicationContext)
                    NotificationHelper.getMorningWorkoutsLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                "KEY_EVENING_WORKOUT_REMINDER_ID" -> {
                    NotificationHelper.setEveningWorkoutsReminderAlarm(applicationContext)
                    NotificationHelper.getEveningWorkoutsLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                "KEY_SNACKS_REMINDER_ID" -> {
                    NotificationHelper.setSnacksReminderAlarm(applicationContext)
                    NotificationHelper.getSnacksLoggingNotification(applicationContext)?.let {
                        NotificationManagerCompat.from(Hint.applicationContext).notify(
                            System.currentTimeMillis().toInt() + Random().nextInt(), it
                        )
                    }
                    completer.set(Result.success())
                }
                else -> {
                    // Because this is thrown inside the resolver, getFuture hands it back as a
                    // failed future rather than a Result. This covers both a null id and any
                    // unlisted string.
                    throw RuntimeException("Unknown reminder ID : $id")
                }
            }
        }
    }
}
