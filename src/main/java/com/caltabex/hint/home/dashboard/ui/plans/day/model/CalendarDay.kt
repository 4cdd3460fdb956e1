/*
 * Holds a calendar date and turns it into epoch milliseconds through one lazily created Calendar.
 * The fields are written back into that Calendar on every read of time.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

import java.util.Calendar

// month is 1-based here and stored 0-based, as Calendar expects
class CalendarDay(year: Int, month: Int, day: Int) {
    var calendar: Calendar? = null
    private var year = 0
    private var month = 0
    var day = 0

    init {
        applyDate(year, month - 1, day)
    }

    /**
     * Only year, month and day are set, so the hour, minute and second stay whatever the shared
     * Calendar already held, which at first is the moment it was created.
     */
    public val time: Long
        get() = currentCalendar().run {
            set(year, month, day)
            timeInMillis
        }

    /**
     * Copies the fields only; this instance keeps its own Calendar, which picks up the new date on
     * the next read of time.
     */
    public fun set(calendarDay: CalendarDay) {
        year = calendarDay.year
        month = calendarDay.month
        day = calendarDay.day
    }

    private fun currentCalendar(): Calendar {
        if (calendar == null) {
            calendar = Calendar.getInstance()
        }
        return calendar!!
    }

    private fun setTime(timeInMillis: Long) {
        currentCalendar().run {
            setTimeInMillis(timeInMillis)
            // Calendar.MONTH is zero-based, which matches how month is stored; a constructor month
            // of 3 is stored as 2.
            month = get(Calendar.MONTH)
            year = get(Calendar.YEAR)
            day = get(Calendar.DAY_OF_MONTH)
        }
    }

    private fun applyDate(year: Int, monthZeroBased: Int, day: Int) {
        this.year = year
        month = monthZeroBased
        this.day = day
        currentCalendar().apply { set(year, monthZeroBased, day) }
    }
}
