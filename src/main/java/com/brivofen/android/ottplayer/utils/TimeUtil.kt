/*
 * Reads and formats times in a time zone whose ID is stored in the app preferences, falling back
 * to "Europe/Sofia" when the entry is missing. Every function looks the zone up again on each
 * call, so a changed preference applies from the next call onward. getDayDateMonth builds a label
 * from the string resources, choosing today, yesterday or a weekday name. The label's date part
 * comes from FormatterHelper.
 */
package com.brivofen.android.ottplayer.utils

import android.annotation.SuppressLint
import android.content.Context

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {
    /**
     * TimeZone.getTimeZone turns an unknown ID into GMT, so a bad stored value silently formats in
     * GMT.
     */
    fun getCurrentTimeZone(): String {
        val appPrefs = SharedPreferencesHelper.getAppPrefs()
        return (appPrefs.getString("current_timezone", "Europe/Sofia")) ?: "Europe/Sofia"
    }

    /**
     * JvmOverloads gives Java callers a no-argument overload that uses DateFormat.getInstance().
     */
    @JvmOverloads
    fun getTimeInMillisInCurrentTimeZone(dateformatLocal: DateFormat? = null): Long {
        val tz: TimeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        val dateFormat: DateFormat = dateformatLocal ?: DateFormat.getInstance()

        // A DateFormat passed in is changed in place: both its zone and its calendar are replaced.
        dateFormat.timeZone = tz
        dateFormat.calendar = Calendar.getInstance(tz)
        // The fresh calendar holds the current instant, so this is the current epoch millis; the
        // zone changes the calendar's fields, not this count.
        return dateFormat.calendar.time.time
    }

    @SuppressLint("SimpleDateFormat")
    fun GetGMT2DateTimeAsString(): String {
        val sdfUtc: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdfUtc.timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        return sdfUtc.format(Date())
    }

    /**
     * The configured zone decides the weekday. For example, 23:30 UTC on a Sunday is already
     * Monday in a zone two hours ahead.
     */
    fun getDayOfWeek(context: Context, time: Long): String? {
        val todayCal: Calendar = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()), Locale.getDefault())
        todayCal.timeInMillis = time

        val dayOfWeek: Int = todayCal.get(Calendar.DAY_OF_WEEK)
        var result: String? = null

        if (Calendar.MONDAY == dayOfWeek) {
            result = context.getString(R.string.monday)
        } else if (Calendar.TUESDAY == dayOfWeek) {
            result = context.getString(R.string.tuesday)
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            result = context.getString(R.string.wednesday)
        } else if (Calendar.THURSDAY == dayOfWeek) {
            result = context.getString(R.string.thursday)
        } else if (Calendar.FRIDAY == dayOfWeek) {
            result = context.getString(R.string.friday)
        } else if (Calendar.SATURDAY == dayOfWeek) {
            result = context.getString(R.string.saturday)
        } else if (Calendar.SUNDAY == dayOfWeek) {
            result = context.getString(R.string.sunday)
        }

        return result
    }

    fun getDayDateMonth(context: Context, time: Long): String? {
        val todayCal: Calendar = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()), Locale.getDefault())
        todayCal.timeInMillis = time

        // now and yesterday use the configured zone too, so the days compared are its days.
        val now = Calendar.getInstance(todayCal.timeZone)

        val yesterday = Calendar.getInstance(todayCal.timeZone)
        // add rolls across years, so on 1 January "yesterday" is 31 December of the previous year;
        // that is why each check below compares YEAR as well as DAY_OF_YEAR.
        yesterday.add(Calendar.DATE, -1)


        if (todayCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            // The today and yesterday labels start with a space, and only the today label carries
            // the recorded suffix.
            return " ${context.getString(R.string.today)}, ${FormatterHelper.getDayMonthFormat(time)} (${context.getString(R.string.recorded)})"
        }
        if (todayCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return " ${context.getString(R.string.yesterday)}, ${FormatterHelper.getDayMonthFormat(time)}"
        }
        // For any other day, getDayOfWeek reads the zone again and gives the weekday name.
        return "${TimeUtil.getDayOfWeek(context, time)}, ${FormatterHelper.getDayMonthFormat(time)}"
    }

    fun formatDateHHmm(timestamp: Long): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()))
        cal.timeInMillis = timestamp
        // Formatting a Calendar uses that calendar's zone, and HH is the 24-hour clock.
        return android.text.format.DateFormat.format("HH:mm", cal).toString()
    }

    fun formatDateHHmmss(timestamp: Long): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()))
        cal.timeInMillis = timestamp
        return android.text.format.DateFormat.format("HH:mm:ss", cal).toString()
    }

    fun formatDateddMMyy(timestamp: Long): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()))
        cal.timeInMillis = timestamp
        return android.text.format.DateFormat.format("dd.MM.yy", cal).toString()
    }
}
