package com.brivofen.android.ottplayer.helper

import android.content.Context
import android.content.SharedPreferences

import com.brivofen.android.ottplayer.base.BaseApplication

/**
 * The app's settings live in one file, "AppPrefs" (DBHelper also writes to it by that name).
 */
object SharedPreferencesHelper {
    const val APP_PREFS_NAME = "AppPrefs"

    @JvmStatic
    fun getAppPrefs(): SharedPreferences {
        return BaseApplication.getAppContext().getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
    }
}
