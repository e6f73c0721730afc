/*
 * Replaces the stored recommended EPG list with the backend's most-watched shows and records when
 * that happened. A successful response with a non-null list writes the list and stamps the time. A
 * failure or a null list writes nothing, and failures are only logged as debug analytics events.
 * Rescheduling is done by a broadcast to RecommendedAlarmReceiver.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.databasemodule.DBManager
import retrofit2.Call
import java.util.HashMap

class UpdateRecommendedDBService : BaseUpdateDbService("UpdateRecommendedDBService") {

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun rescheduleUpdate() {
        // Sent to the manifest receiver by name, so it arrives even after this service is destroyed.
        val intent = Intent(this, RecommendedAlarmReceiver::class.java)
        intent.action = RESCHEDULE_RECOMMENDED_ALARM
        sendBroadcast(intent)
    }

    override fun updateDb(intent: Intent?) {
        AnalyticsManager.trackDebugEvent("getMostWatchedShows")
        MHApi.getInstance().getMostWatchedShows(object : ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew?) {
                // A null response or null epgs list skips everything, including the analytics
                // event and the timestamp.
                response?.epgs?.let { epgs ->
                    val params = HashMap<String, String>()
                    params["count"] = epgs.size.toString()

                    AnalyticsManager.trackDebugEvent("update_db_load_day_epg_success", params)

                    DBManager.getInstance(baseContext).replaceRecommendedEpgs(mapEpgModel(epgs))

                    // Uses device wall-clock milliseconds in the default preferences, unlike the
                    // server-time seconds the EPG service stores.
                    PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .edit()
                        .putLong("last_recommended_update_timestamp", System.currentTimeMillis())
                        .apply()
                }
            }

            override fun failure(call: Call<EPGResponseNew>?, throwable: Throwable?) {
                val params = HashMap<String, String>()
                // With a null throwable the event is still sent, with no parameters; a null
                // message is sent as an empty string.
                throwable?.let {
                    params["error_message"] = it.message ?: ""
                    params["error_stacktrace"] = it.stackTrace.contentToString()
                }
                AnalyticsManager.trackDebugEvent("update_db_load_day_epg_fail", params)
            }
        }, false)
    }
}
