/*
 * Base for IntentService workers that refresh the database in the background. Each intent lowers
 * the thread priority, reads the stored base URL, initialises MHApi and then calls the subclass's
 * updateDb. rescheduleUpdate runs afterwards in every case.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.app.IntentService
import android.content.Intent
import android.os.Process

import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

abstract class BaseUpdateDbService(tag: String) : IntentService(tag) {

    override fun onHandleIntent(intent: Intent?) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        val baseUrl = SharedPreferencesHelper.getAppPrefs().getString("base_url", null)

        // Skips the update when the URL is missing or empty, but still reschedules.
        if ((baseUrl == null || baseUrl.isEmpty()).not()) {
            MHApi.init(baseUrl!!)
            updateDb(intent)
        }
        rescheduleUpdate()
    }

    protected abstract fun updateDb(intent: Intent?)

    protected open fun rescheduleUpdate() {
    }

}
