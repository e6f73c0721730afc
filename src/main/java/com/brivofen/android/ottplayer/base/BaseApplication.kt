package com.brivofen.android.ottplayer.base

import android.app.Application
import android.content.Context

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The app's Application: keeps the application context for helpers that have no context of
 * their own, and starts analytics.
 */
class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        AnalyticsManager.init(this)
    }

    companion object {
        private lateinit var application: BaseApplication

        @JvmStatic
        fun getAppContext(): Context {
            return application.applicationContext
        }

        /**
         * Crash reports from now on carry this user identifier (the login user name).
         */
        @JvmStatic
        fun setCrashlyticsUserIdentifier(identifier: String) {
            FirebaseCrashlytics.getInstance().setUserId(identifier)
        }
    }
}
