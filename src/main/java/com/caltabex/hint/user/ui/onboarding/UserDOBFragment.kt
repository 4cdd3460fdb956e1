/*
 * Lets the user pick a date of birth with separate day, month and year number pickers, fills them
 * from the shared onboarding profile, and shows the matching age as the pickers change.
 * onViewCreated sets each picker's range and starting value, then wires listeners. Those listeners
 * call updateDaysInMonth to keep the day range valid and calculateUsersAge to refresh the age
 * text. The date is written back to the profile only when hasAllDetailsToProceedNext is called, in
 * the same "MM-dd-yyyy" pattern that getCurrentBirthDate parses, so a stored date round-trips into
 * the pickers.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UserDOBFragment: Fragment(), IMoveNextListener {
    /**
     * Obtained from the activity's ViewModelProvider, so this fragment and the other onboarding
     * fragments on the same activity share one view model and its userProfile; stays null if the
     * fragment has no activity.
     */
    var onboardingViewModel: OnboardingViewModel? = null
    /**
     * Limits the year picker: its maximum is the current year minus this, for example 2024 - 18 =
     * 2006.
     */
    private val MIN_USER_AGE = 18
    /**
     * One pattern serves both parsing the stored dob and formatting the picked one; it uses the
     * default locale and time zone.
     */
    private val dateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_dob, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Logs a screen view with the host activity's and this fragment's class names on every
        // resume, not only on first display.
        CommonEventsTracker.logScreenViewEvent(requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the restore below, since getCurrentBirthDate reads the profile through
        // this field.
        onboardingViewModel = activity?.let { ViewModelProvider(it).get(OnboardingViewModel::class.java) }

        val calendar = Calendar.getInstance()

        // The calendar starts at now with only the year replaced, so with no stored dob the
        // pickers show today's day and month in 1980.
        calendar.set(Calendar.YEAR, 1980)

        if (onboardingViewModel?.userProfile?.dob != null) {
            // If parsing fails, getCurrentBirthDate returns now, which replaces the 1980 default
            // with today's date.
            val userBithDate = getCurrentBirthDate()
            calendar.timeInMillis = userBithDate
        }

        // NumberPicker text colour can only be set from API 29
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.onboarding_dob_label_color))

            requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.onboarding_dob_label_color))

            requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_year_picker).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.onboarding_dob_label_color))

        }
        // Set max value for days
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).maxValue = 31
        // set min value for days
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).minValue = 1
        // set value for days
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).value = calendar.get(Calendar.DATE)

        // Set min value for month
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).minValue = 1
        // Set max month value
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).maxValue = 12
        // Set array to display of months
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).displayedValues = DateFormatSymbols().months
        // set value for month
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).value = calendar.get(Calendar.MONTH) + 1

        // Set min value for year
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_year_picker).minValue = 1901
        // Set max value for year
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_year_picker).maxValue = Calendar.getInstance().get(Calendar.YEAR) - MIN_USER_AGE
        // Set  value for year
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_year_picker).value = calendar.get(Calendar.YEAR)

        // Runs once after all three pickers hold their values, narrowing the day range from 31 to
        // the chosen month and year and pulling the day down if it falls past the end.
        updateDaysInMonth()

        // Month and year changes can shorten or lengthen the month, so both re-derive the day
        // range before recomputing the age.
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).setOnValueChangedListener { _, _, _ ->
            updateDaysInMonth()
            calculateUsersAge()
        }

        // A day change cannot go past the month's length, because the day picker's maximum already
        // matches the month.
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).setOnValueChangedListener { _, _, _ ->
            calculateUsersAge()
        }

        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_year_picker).setOnValueChangedListener { _, _, _ ->
            updateDaysInMonth()
            calculateUsersAge()
        }


        // Shows the age for the starting values before any picker is touched.
        calculateUsersAge()
    }


    /**
     * Reads the month picker's 1-based value and the year picker's value, then sets the day
     * picker's bounds to 1 through that month's length.
     */
    private fun updateDaysInMonth() {
        val monthValue = requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_month_picker).value
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).minValue = 1
        val yearValue = requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_year_picker).value
        // February has 29 days only when the selected year is a leap year.
        var maxDays = if (monthValue == 2) {
            // Gregorian rule: 2000 gives 29 because it divides by 400; 1900 gives 28 because it
            // divides by 100 but not 400; 1996 gives 29.
            if (yearValue % 4 == 0 && (yearValue % 100 != 0 || yearValue % 400 == 0)) 29 else 28
        } else if (monthValue == 4 || monthValue == 6 || monthValue == 9 || monthValue == 11) {
            30
        } else {
            31
        }

        val selectedDaysValue = requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).value
        // Example: day 31 selected and month switched to April gives maxDays 30, so the day
        // becomes 30.
        if (selectedDaysValue > maxDays) {
            requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).value = maxDays
        }
        requireView().findViewById<NumberPicker>(R.id.onboarding_user_dob_date_picker).maxValue = maxDays
    }

    /**
     * Turns the stored "MM-dd-yyyy" string into epoch milliseconds in the default time zone,
     * falling back to the current time when dob is null, parsing yields null, or parsing throws.
     */
    private fun getCurrentBirthDate(): Long {
        val dob = onboardingViewModel?.userProfile?.dob
        return if (dob != null) {
            try {
                dateFormat.parse(dob)?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                // The warning is logged with the message text, or the word "Exception" when the
                // exception has none.
                val errorMsg =  e.localizedMessage ?: "Exception"
                Log.w("Exception", errorMsg)
                System.currentTimeMillis()
            }

        } else {
            System.currentTimeMillis()
        }
    }


    /**
     * Shows the age in whole years, counting the birthdays already reached up to today. The
     * calendar starts from now, so the time of day is the current one.
     */
    private fun calculateUsersAge() {
        // The month is set as the picker value minus 1 because Calendar months are zero-based; the
        // resulting milliseconds go to Utils.calculateAgeFromBirthDate, and its string becomes the
        // age label.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DATE, requireView().findViewById<NumberPicker?>(R.id.onboarding_user_dob_date_picker).value)
        calendar.set(Calendar.YEAR, requireView().findViewById<NumberPicker?>(R.id.onboarding_user_dob_year_picker).value)
        calendar.set(Calendar.MONTH, requireView().findViewById<NumberPicker?>(R.id.onboarding_user_dob_month_picker).value - 1)

        requireView().findViewById<TextView?>(R.id.onboarding_user_age).text = Utils.calculateAgeFromBirthDate(calendar.timeInMillis)
    }



    /**
     * Stores the picked date into the profile as "MM-dd-yyyy", for example 3, 15, 1990 becomes
     * "03-15-1990", and always reports that the step can proceed.
     */
    override fun hasAllDetailsToProceedNext(): Boolean {
        val dobCal = Calendar.getInstance()

        dobCal.set(Calendar.MONTH, requireView().findViewById<NumberPicker?>(R.id.onboarding_user_dob_month_picker).value - 1)
        dobCal.set(Calendar.YEAR, requireView().findViewById<NumberPicker?>(R.id.onboarding_user_dob_year_picker).value)
        dobCal.set(Calendar.DATE, requireView().findViewById<NumberPicker?>(R.id.onboarding_user_dob_date_picker).value)

        // The calendar and dateFormat share the default time zone, so the pickers' date is stored.
        onboardingViewModel?.userProfile?.dob = dateFormat.format(dobCal.timeInMillis)

        // The pickers' ranges keep the date within the allowed years, so no further check is made
        // here.
        return true
    }

    /**
     * Fixed label for this step in event tracking.
     */
    override fun getTrackingLocationName(): String {
        return "DoB"
    }


}
