/*
 * Shows a settings screen where the user switches reminder groups on or off and picks a time for
 * each one, with every value read from and written back through NotificationHelper. onCreate sets
 * up the toolbar and then calls initReminders. initReminders first attaches checked-change
 * listeners that show or hide each reminder's time label, then loads the stored switch states and
 * time labels, and last wires the click handlers. Tapping a row container flips its toggle and
 * saves the new state; tapping a time label opens a picker whose confirmed value is saved, passed
 * to the matching alarm setter and shown on the label. Meal and workout times are passed around as
 * "hh:mm AM/PM" strings and converted to and from the picker's 24-hour hour, while the water
 * interval is a whole number of hours from 1 to 24.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.appcompat.widget.Toolbar
import com.caltabex.hint.R
import com.caltabex.hint.common.NotificationHelper
import com.caltabex.hint.common.ui.PickerBottomSheetFragment
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat

/**
 * The class keeps no fields of its own. Each view is looked up by id every time it is used, and
 * all state lives in NotificationHelper, so the screen shows whatever was stored when it was
 * created.
 */
class UserNotificationsActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts this screen from any Context. The Intent carries no extras, because everything
         * the screen shows is read from NotificationHelper.
         */
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, UserNotificationsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content view has to be set before anything else here, because every findViewById in
        // this class looks in this layout.
        setContentView(R.layout.activity_user_notifications)

        setSupportActionBar(findViewById<Toolbar>(R.id.activity_user_notifications_tool_bar))
        // supportActionBar is nullable, so each call goes through this?. and is skipped when there
        // is no action bar. The title and the home button are turned off, which leaves the
        // layout's own back image as the way out.
        supportActionBar.run {
            this?.setDisplayHomeAsUpEnabled(false)
            this?.setHomeButtonEnabled(false)
            this?.setDisplayShowTitleEnabled(false)
        }

        // The back image takes the same path as the system back action.
        findViewById<ImageView>(R.id.activity_user_notifications_back).setOnClickListener { onBackPressed() }
        initReminders()
    }

    /**
     * The order of steps matters. Listeners are attached first and stored states are applied
     * second, so assigning isChecked below runs the listeners and each time label's visibility
     * follows the stored state. Click handlers are attached last.
     */
    private fun initReminders() {
        // The master toggle only shows or hides the whole reminders container and saves nothing;
        // its state is written by the row click handler further down.
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.activity_user_notifications_reminders_container).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }

        // Each meal listener only changes the visibility of its own time label and saves nothing.
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_bf_meals).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_bf_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_lunch_meals).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_blunch_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_snacks_meals).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_snacks_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_dinner_meals).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_dinner_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_water).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_water_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
            // The water listener is the only one that also saves its state. The water setting is
            // therefore written on every change of this toggle, including when a differing stored
            // value is restored below.
            NotificationHelper.setWaterNotificationsEnabled(this, isChecked)
        }
        // The workout listeners behave like the meal ones and change visibility only.
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_morning_workout).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_morning_workout_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_evening_workout).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.activity_user_notifications_evening_workout_reminder_button).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }

        // CompoundButton calls its listener only when the checked state actually changes. A toggle
        // whose stored state already matches its current state fires nothing here and keeps the
        // visibility given by the layout.
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications).isChecked =
            NotificationHelper.areNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_bf_meals).isChecked =
            NotificationHelper.areBfNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_lunch_meals).isChecked =
            NotificationHelper.areLunchNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_snacks_meals).isChecked =
            NotificationHelper.areSnacksNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_dinner_meals).isChecked =
            NotificationHelper.areDinnerNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_water).isChecked =
            NotificationHelper.areWaterNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_morning_workout).isChecked =
            NotificationHelper.areMorningWorkoutsNotificationsEnabled(this)
        findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_evening_workout).isChecked =
            NotificationHelper.areEveningWorkoutsNotificationsEnabled(this)

        // The time labels show the stored strings as they are, in the same "hh:mm AM/PM" form that
        // the click handlers below parse.
        findViewById<TextView>(R.id.activity_user_notifications_bf_reminder_button).text =
            NotificationHelper.getBfReminderTime(this)
        findViewById<TextView>(R.id.activity_user_notifications_blunch_reminder_button).text =
            NotificationHelper.getLunchReminderTime(this)
        findViewById<TextView>(R.id.activity_user_notifications_snacks_reminder_button).text =
            NotificationHelper.getSnacksReminderTime(this)
        findViewById<TextView>(R.id.activity_user_notifications_dinner_reminder_button).text =
            NotificationHelper.getDinnerReminderTime(this)
        // The stored water value is a String that is put into every_x_hours here and parsed as an
        // Int by the water picker's click handler.
        findViewById<TextView>(R.id.activity_user_notifications_water_reminder_button).text =
            getString(R.string.every_x_hours, NotificationHelper.getWaterReminderTime(this))
        findViewById<TextView>(R.id.activity_user_notifications_morning_workout_reminder_button).text =
            NotificationHelper.getMorningWorkoutsReminderTime(this)
        findViewById<TextView>(R.id.activity_user_notifications_evening_workout_reminder_button).text =
            NotificationHelper.getEveningWorkoutsReminderTime(this)

        // Stored times look like "hh:mm AM"/"hh:mm PM"; the picker is opened with the 24-hour value
        findViewById<TextView>(R.id.activity_user_notifications_bf_reminder_button).setOnClickListener {
            // The time is read from storage again on each click rather than from the label, so the
            // picker starts from the last saved value.
            val bfTime = NotificationHelper.getBfReminderTime(this)
            val isPM = bfTime.contains("PM")
            // After " AM" or " PM" is removed, splitting on ":" gives the hour at index 0 and the
            // minutes at index 1. A stored string with no colon or with non-digit parts makes the
            // indexing or parseInt throw.
            val bfHour =
                Integer.parseInt(bfTime.replace(" AM", "").replace(" PM", "").trim().split(":")[0])
            val bfMinutes =
                Integer.parseInt(bfTime.replace(" AM", "").replace(" PM", "").trim().split(":")[1])

            // setHour takes a value from 0 to 23, and CLOCK_12H only changes how the dial shows
            // it. For "07:30 PM", isPM is true and 7 < 12, so the picker opens at 19:30. "12:15
            // PM" keeps hour 12 because 12 is not below 12.
            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(if (isPM && bfHour < 12) bfHour + 12 else bfHour)
                .setMinute(bfMinutes)
                .build()
            // This runs only when the user confirms; cancelling leaves the stored time, the alarm
            // and the label unchanged.
            picker.addOnPositiveButtonClickListener {
                val chosenTime = getChosenTime(picker)
                // The new time is stored before setBfReminderAlarm is called. That call receives
                // only the context, so the time it works with is not passed in here.
                NotificationHelper.setBfReminderTime(this, chosenTime)
                NotificationHelper.setBfReminderAlarm(this)
                findViewById<TextView>(R.id.activity_user_notifications_bf_reminder_button).text =
                    chosenTime
            }
            picker.show(supportFragmentManager, null)
        }

        // Lunch follows the same read, parse, pick and store flow as breakfast, using the label
        // that the lunch toggle's listener shows and hides.
        findViewById<TextView>(R.id.activity_user_notifications_blunch_reminder_button).setOnClickListener {
            val lunchTime = NotificationHelper.getLunchReminderTime(this)
            val isPM = lunchTime.contains("PM")
            val lunchHour = Integer.parseInt(
                lunchTime.replace(" AM", "").replace(" PM", "").trim().split(":")[0]
            )
            val lunchMinutes = Integer.parseInt(
                lunchTime.replace(" AM", "").replace(" PM", "").trim().split(":")[1]
            )

            // For "01:00 PM" the hour becomes 13. For "11:30 AM" isPM is false, so the picker
            // opens at 11:30.
            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(if (isPM && lunchHour < 12) lunchHour + 12 else lunchHour)
                .setMinute(lunchMinutes)
                .build()
            picker.addOnPositiveButtonClickListener {
                val chosenTime = getChosenTime(picker)
                NotificationHelper.setLunchReminderTime(this, chosenTime)
                NotificationHelper.setLunchReminderAlarm(this)
                findViewById<TextView>(R.id.activity_user_notifications_blunch_reminder_button).text =
                    chosenTime
            }
            picker.show(supportFragmentManager, null)
        }

        // Snacks use the same flow. For "10:00 AM" the hour stays 10 because no PM is found.
        findViewById<TextView>(R.id.activity_user_notifications_snacks_reminder_button).setOnClickListener {
            val snacksTime = NotificationHelper.getSnacksReminderTime(this)
            val isPM = snacksTime.contains("PM")
            val snacksHour = Integer.parseInt(
                snacksTime.replace(" AM", "").replace(" PM", "").trim().split(":")[0]
            )
            val snacksMinutes = Integer.parseInt(
                snacksTime.replace(" AM", "").replace(" PM", "").trim().split(":")[1]
            )

            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(if (isPM && snacksHour < 12) snacksHour + 12 else snacksHour)
                .setMinute(snacksMinutes)
                .build()
            picker.addOnPositiveButtonClickListener {
                val chosenTime = getChosenTime(picker)
                NotificationHelper.setSnacksReminderTime(this, chosenTime)
                NotificationHelper.setSnacksReminderAlarm(this)
                findViewById<TextView>(R.id.activity_user_notifications_snacks_reminder_button).text =
                    chosenTime
            }
            picker.show(supportFragmentManager, null)
        }

        // Dinner uses the same flow. For "09:00 PM" the picker opens at 21:00.
        findViewById<TextView>(R.id.activity_user_notifications_dinner_reminder_button).setOnClickListener {
            val dinnerTime = NotificationHelper.getDinnerReminderTime(this)
            val isPM = dinnerTime.contains("PM")
            val dinnerHour = Integer.parseInt(
                dinnerTime.replace(" AM", "").replace(" PM", "").trim().split(":")[0]
            )
            val dinnerMinutes = Integer.parseInt(
                dinnerTime.replace(" AM", "").replace(" PM", "").trim().split(":")[1]
            )

            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(if (isPM && dinnerHour < 12) dinnerHour + 12 else dinnerHour)
                .setMinute(dinnerMinutes)
                .build()
            picker.addOnPositiveButtonClickListener {
                val chosenTime = getChosenTime(picker)
                NotificationHelper.setDinnerReminderTime(this, chosenTime)
                NotificationHelper.setDinnerReminderAlarm(this)
                findViewById<TextView>(R.id.activity_user_notifications_dinner_reminder_button).text =
                    chosenTime
            }
            picker.show(supportFragmentManager, null)
        }

        // The morning workout time is parsed and converted exactly like the meal times.
        findViewById<TextView>(R.id.activity_user_notifications_morning_workout_reminder_button).setOnClickListener {
            val morningWorkoutsTime = NotificationHelper.getMorningWorkoutsReminderTime(this)
            val isPM = morningWorkoutsTime.contains("PM")
            val morningWorkoutsHour = Integer.parseInt(
                morningWorkoutsTime.replace(" AM", "").replace(" PM", "").trim().split(":")[0]
            )
            val morningWorkoutsMinutes = Integer.parseInt(
                morningWorkoutsTime.replace(" AM", "").replace(" PM", "").trim().split(":")[1]
            )

            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(if (isPM && morningWorkoutsHour < 12) morningWorkoutsHour + 12 else morningWorkoutsHour)
                .setMinute(morningWorkoutsMinutes)
                .build()
            picker.addOnPositiveButtonClickListener {
                val chosenTime = getChosenTime(picker)
                NotificationHelper.setMorningWorkoutsReminderTime(this, chosenTime)
                NotificationHelper.setMorningWorkoutsReminderAlarm(this)
                findViewById<TextView>(R.id.activity_user_notifications_morning_workout_reminder_button).text =
                    chosenTime
            }
            picker.show(supportFragmentManager, null)
        }

        // The evening workout time uses the same flow. For "11:45 PM" the picker opens at 23:45.
        findViewById<TextView>(R.id.activity_user_notifications_evening_workout_reminder_button).setOnClickListener {
            val eveningWorkoutsTime = NotificationHelper.getEveningWorkoutsReminderTime(this)
            val isPM = eveningWorkoutsTime.contains("PM")
            val eveningWorkoutsHour = Integer.parseInt(
                eveningWorkoutsTime.replace(" AM", "").replace(" PM", "").trim().split(":")[0]
            )
            val eveningWorkoutsMinutes = Integer.parseInt(
                eveningWorkoutsTime.replace(" AM", "").replace(" PM", "").trim().split(":")[1]
            )

            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(if (isPM && eveningWorkoutsHour < 12) eveningWorkoutsHour + 12 else eveningWorkoutsHour)
                .setMinute(eveningWorkoutsMinutes)
                .build()
            picker.addOnPositiveButtonClickListener {
                val chosenTime = getChosenTime(picker)
                NotificationHelper.setEveningWorkoutsReminderTime(this, chosenTime)
                NotificationHelper.setEveningWorkoutsReminderAlarm(this)
                findViewById<TextView>(R.id.activity_user_notifications_evening_workout_reminder_button).text =
                    chosenTime
            }
            picker.show(supportFragmentManager, null)
        }

        // Tapping anywhere in the row flips the toggle. toggle() runs the checked-change listener
        // first, which updates visibility, and isChecked is read after the flip, so the saved
        // value is the new state.
        findViewById<RelativeLayout>(R.id.activity_user_notifications_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications).toggle()
            // Only the master setting is written here; the per-reminder toggles keep their own
            // stored states.
            NotificationHelper.setNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications).isChecked
            )
        }
        // The breakfast row saves the flipped state of the breakfast toggle. Setting the time and
        // alarm happens only through the time label's click handler.
        findViewById<RelativeLayout>(R.id.activity_user_notifications_bf_meals_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_bf_meals).toggle()
            NotificationHelper.setBfNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_bf_meals).isChecked
            )
        }
        findViewById<RelativeLayout>(R.id.activity_user_notifications_lunch_meals_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_lunch_meals).toggle()
            NotificationHelper.setLunchNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_lunch_meals).isChecked
            )
        }
        findViewById<RelativeLayout>(R.id.activity_user_notifications_snacks_meals_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_snacks_meals).toggle()
            NotificationHelper.setSnacksNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_snacks_meals).isChecked
            )
        }
        findViewById<RelativeLayout>(R.id.activity_user_notifications_dinner_meals_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_dinner_meals).toggle()
            NotificationHelper.setDinnerNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_dinner_meals).isChecked
            )
        }
        // Each tap on the water row writes the water setting twice with the same value: once from
        // the toggle's listener during toggle() and once here.
        findViewById<RelativeLayout>(R.id.activity_user_notifications_water_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_water).toggle()
            NotificationHelper.setWaterNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_water).isChecked
            )
        }
        // The workout rows follow the same flip-then-save order as the meal rows.
        findViewById<RelativeLayout>(R.id.activity_user_notifications_morning_workout_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_morning_workout).toggle()
            NotificationHelper.setMorningWorkoutsNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_morning_workout).isChecked
            )
        }
        findViewById<RelativeLayout>(R.id.activity_user_notifications_evening_workout_container).setOnClickListener {
            findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_evening_workout).toggle()
            NotificationHelper.setEveningWorkoutsNotificationsEnabled(
                this,
                findViewById<AppCompatToggleButton>(R.id.activity_user_notifications_evening_workout).isChecked
            )
        }

        // The water picker offers 1 to 24 hours and starts at the stored count. parseInt throws if
        // the stored value is not a plain integer.
        findViewById<TextView>(R.id.activity_user_notifications_water_reminder_button).setOnClickListener {
            val fragment = PickerBottomSheetFragment.launchPicker(
                R.string.every_x_hours,
                1,
                24,
                Integer.parseInt(NotificationHelper.getWaterReminderTime(this))
            )
            // The anonymous listener handles both the picked value and the label for each option,
            // so this screen controls the picker's text.
            fragment.setValuePickedListener(object :
                PickerBottomSheetFragment.OnValuePickedListener {
                // The value arrives as a String and is stored unchanged. The label uses the same
                // every_x_hours format as at load time, so both paths show the same text.
                override fun onValuePicked(value: String) {
                    findViewById<TextView>(R.id.activity_user_notifications_water_reminder_button).text =
                        getString(R.string.every_x_hours, value)
                    // The interval is stored before setWaterReminderAlarm is called, which
                    // receives only the context.
                    NotificationHelper.setWaterReminderTime(this@UserNotificationsActivity, value)
                    NotificationHelper.setWaterReminderAlarm(this@UserNotificationsActivity)
                }

                // Gives the text for each option in the picker; for example, value 3 becomes the
                // x_hours string filled with "3".
                override fun formatToString(value: Int): String {
                    return getString(R.string.x_hours, value.toString())
                }
            })
            // The bottom sheet is shown on this activity's fragment manager, like the time
            // pickers.
            fragment.show(supportFragmentManager, null)
        }
    }

    // Formats the picked time as "hh:mm AM"/"hh:mm PM"
    private fun getChosenTime(picker: MaterialTimePicker): String {
        // picker.hour runs from 0 to 23, and only hours above 12 are shifted, so 13 becomes 1 and
        // 12 stays 12.
        var hour = String.format("%d", if (picker.hour > 12) picker.hour - 12 else picker.hour)
        // The padding test uses the converted hour. For example, hour 9 gives "09", hour 19
        // gives "07" and hour 0 gives "00".
        hour = if (hour.length < 2) "0$hour" else hour
        // The minute is padded by checking the number itself, so 5 gives "05" and 30 stays "30".
        var minute = String.format("%d", picker.minute)
        minute = if (picker.minute < 10) "0$minute" else minute
        // AM or PM is chosen from the unconverted hour: 0 to 11 gives AM and 12 to 23 gives PM. So
        // 12:00 reads "12:00 PM" and 00:30 reads "00:30 AM".
        val meridiem = if (picker.hour < 12) "AM" else "PM"
        // Hour 13 with minute 5 gives "01:05 PM", the same form the click handlers split apart
        // when the picker is opened again.
        return "$hour:$minute $meridiem"
    }
}
