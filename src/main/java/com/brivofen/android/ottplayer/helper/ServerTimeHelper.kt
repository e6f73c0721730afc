package com.brivofen.android.ottplayer.helper

import android.os.SystemClock
import com.brivofen.android.ottplayer.utils.TimeUtil

import java.text.DateFormat

/**
 * A clock corrected to the server's time. The config gives the server time (epoch ms); from then on
 * the time is counted on the device's monotonic clock, so a change of the device's wall clock does not
 * move it. Until a server time is received the device clock is used as it is.
 */
object ServerTimeHelper {
    /**
     * Server time minus the monotonic clock, in milliseconds; null until a server time is received.
     */
    @Volatile
    private var base: Long? = null

    /**
     * @param serverTime the server's current time in epoch milliseconds
     */
    @JvmStatic
    fun onServerTimeReceived(serverTime: Long) {
        base = serverTime - SystemClock.elapsedRealtime()
    }

    /**
     * Current server time in epoch milliseconds.
     */
    @JvmStatic
    fun getCurrentTime(): Long {
        return base?.let { it + SystemClock.elapsedRealtime() } ?: System.currentTimeMillis()
    }

    /**
     * Current server time in epoch milliseconds, read through TimeUtil, which also sets the
     * configured time zone on the given format.
     */
    @JvmStatic
    fun getCurrentTime(dateFormat: DateFormat): Long {
        return TimeUtil.getTimeInMillisInCurrentTimeZone(dateFormat) + (getCurrentTime() - System.currentTimeMillis())
    }

    /**
     * Current server time in epoch seconds.
     */
    @JvmStatic
    fun getCurrentTimeInSeconds(): Long {
        return getCurrentTime() / 1000
    }
}
