package com.brivofen.android.ottplayer.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object AndroidID {
    /**
     * The device's Settings.Secure.ANDROID_ID, or "" when the device gives none.
     */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getAndroidID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
