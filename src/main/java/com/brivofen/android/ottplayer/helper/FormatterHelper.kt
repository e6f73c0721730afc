package com.brivofen.android.ottplayer.helper

import android.content.Context

import com.brivofen.android.ottplayer.utils.TimeUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date and time texts for epoch milliseconds, in the time zone TimeUtil takes from the settings.
 */
object FormatterHelper {

    private fun format(pattern: String, timeMillis: Long): String {
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone(TimeUtil.getCurrentTimeZone())
        return dateFormat.format(Date(timeMillis))
    }

    /**
     * Day and month name, e.g. "5 March".
     */
    @JvmStatic
    fun getDayMonthFormat(timeMillis: Long): String {
        return format("d MMMM", timeMillis)
    }

    /**
     * Day and month as digits, e.g. "05.03".
     */
    @JvmStatic
    fun getDayMonthFormatShort(timeMillis: Long): String {
        return format("dd.MM", timeMillis)
    }

    /**
     * 24-hour time, e.g. "13:05".
     */
    @JvmStatic
    fun formatTime(timeMillis: Long): String {
        return format("HH:mm", timeMillis)
    }

    /**
     * Day of the week with day and month, e.g. "Monday, 5 March". With a context the day name
     * comes from the app's strings, otherwise from the default locale.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDateDayOfWeek(timeMillis: Long, context: Context? = null): String {
        val dayOfWeek = if (context != null) TimeUtil.getDayOfWeek(context, timeMillis)
        else format("EEEE", timeMillis)
        return "$dayOfWeek, ${getDayMonthFormat(timeMillis)}"
    }
}
