/*
 * Asks the app to exit by broadcasting the kill_app_broadcast action; the exit itself depends on
 * whatever receiver handles that action.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.Intent

object ExitAppUtil {
    fun exitApp(context: Context) {
        val intent = Intent()
        intent.action = "kill_app_broadcast"
        context.sendBroadcast(intent)
    }
}
