package com.brivofen.android.ottplayer.helper

import com.brivofen.android.ottplayer.utils.TimeUtil

import java.text.DateFormat

/**
 * A clock corrected to the server's time. The config gives the server time (epoch ms); the
 * difference to the device clock is kept and added to every reading. Until a server time is
 * received the device clock is used as it is.
 */
object ServerTimeHelper {
    /**
     * Server time minus device time, in milliseconds.
     */
    @Volatile
    private var offsetMillis: Long = 0

    /**
     * @param serverTime the server's current time in epoch milliseconds
     */
    @JvmStatic
    fun onServerTimeReceived(serverTime: Long) {
        offsetMillis = serverTime - System.currentTimeMillis()
    }

    /**
     * Current server time in epoch milliseconds.
     */
    @JvmStatic
    fun getCurrentTime(): Long {
        return System.currentTimeMillis() + offsetMillis
    }

    /**
     * Current server time in epoch milliseconds, read through TimeUtil, which also sets the
     * configured time zone on the given format.
     */
    @JvmStatic
    fun getCurrentTime(dateFormat: DateFormat): Long {
        return TimeUtil.getGmT2TimeZoneInMillis(dateFormat) + offsetMillis
    }

    /**
     * Current server time in epoch seconds.
     */
    @JvmStatic
    fun getCurrentTimeInSecconds(): Long {
        return getCurrentTime() / 1000
    }
}
