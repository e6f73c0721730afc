/*
 * Decides when to start the recommended and EPG database update services. Recommended updates
 * depend on a timestamp in the default preferences. EPG checks are throttled by lastUpdate, which
 * lives only in memory.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem

object UpdateDbManager {

    /**
     * Time of the last completed EPG check, in ServerTimeHelper's units. It resets to 0 when the
     * process restarts.
     */
    var lastUpdate: Long = 0

    fun updateRecommended(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val lastUpdateTimestamp = sharedPreferences.getLong("last_recommended_update_timestamp", 0)
        val currentTimestamp = System.currentTimeMillis()
        // six hours in milliseconds
        val shouldUpdate = (currentTimestamp - lastUpdateTimestamp) >= 21600000

        if (shouldUpdate) {
            // These parameters are sent only for analytics, before the service is started.
            val params = HashMap<String, String>()
            params["current_time"] = currentTimestamp.toString()
            params["last_update_time"] = lastUpdateTimestamp.toString()
            AnalyticsManager.trackDebugEvent("update_manager_expired_recommended", params)
            context.startService(
                Intent(context, UpdateRecommendedDBService::class.java)
            )
        }
    }

    fun checkForEpgUpdate(context: Context?, channelList: ArrayList<ChannelItem>) {
        val currentTime = ServerTimeHelper.getCurrentTimeInSeconds()
        // With the server time in seconds, this limits checks to one per hour.
        val checkedWithinLastHour = currentTime - lastUpdate < 3600
        if (context != null && !checkedWithinLastHour) {
            val channelIds = ArrayList<String>()
            channelList.forEach {
                // Channels without an id are skipped.
                it.id?.let {
                    channelIds.add(it)
                }
            }

            DBManager.getInstance(context.applicationContext).getFirstTimeWithoutFutureEpgs(channelIds, currentTime) {
                // lastUpdate changes only inside the callback, so calls made before it runs are
                // not throttled.
                lastUpdate = currentTime
                // Starts an EPG update if the first time without future guide data is less than
                // 21600 away. For example, at current 1000 a result of 20000 gives 19000, which
                // triggers the update.
                if (it - currentTime < 21600 ) {
                    val intent = Intent(context, UpdateEPGDbService :: class.java)
                    context.startService(intent)
                }
            }
        }

    }
}
