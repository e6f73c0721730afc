package com.brivofen.android.ottplayer.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's activities. While an activity lives it listens for ExitAppUtil's
 * "kill_app_broadcast" and finishes when it arrives, so ExitAppUtil.exitApp closes every open
 * activity of the app.
 */
open class BaseActivity : FragmentActivity() {

    private val killAppReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finishActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(KILL_APP_ACTION)
        // The broadcast comes from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(killAppReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(killAppReceiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(killAppReceiver)
        super.onDestroy()
    }

    /**
     * Whether the activity leaves the menu key to the default channels-menu handling. Screens
     * that handle the key themselves (such as the login screens) return false.
     */
    open fun shouldUseDefaultOpenMenu(): Boolean {
        return true
    }

    /**
     * Finishes this activity.
     */
    fun finishActivity() {
        finish()
    }

    companion object {
        /**
         * The action ExitAppUtil sends.
         */
        const val KILL_APP_ACTION = "kill_app_broadcast"
    }
}
