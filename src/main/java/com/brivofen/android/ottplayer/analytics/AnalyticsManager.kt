package com.brivofen.android.ottplayer.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.HashMap

/**
 * The global tracking (analytics) manager. Sends analytics events to Google
 * Firebase Analytics and handled exceptions to Firebase Crashlytics.
 */
object AnalyticsManager {

    /**
     * Stays null until init() runs, and trackEvent() drops events while it is null.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Instantiating the Google Analytics client. Events tracked before this
     * call are dropped.
     */
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Sending custom debug events and messages to the corresponding services
     * for logging custom debug messages.
     * @param message   A message to be logged, can be anything - text, error, etc.
     * @param extras    A set of key-value objects that will help in detailed analyze of the events
     */
    fun trackDebugEvent(message: String, extras: Map<String, String> = HashMap()) {
        trackEvent(message, extras)
    }

    /**
     * Uses the Crashlytics singleton directly, so it does not depend on init() having run.
     */
    fun trackHandledException(error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
    }

    private fun trackEvent(message: String, extras: Map<String, String>) {
        // A fresh Bundle per call; every extra is stored as a string parameter, and an empty map
        // logs the event with no parameters.
        val firebaseEventParams = Bundle()
        for ((key, value) in extras) {
            firebaseEventParams.putString(key, value)
        }
        // The safe call turns events sent before init() into silent no-ops instead of crashes.
        firebaseAnalytics?.logEvent(message, firebaseEventParams)
    }

}
