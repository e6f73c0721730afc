/*
 * Keeps one performance trace per name for the whole process, created on first request and reused
 * afterwards. Start and stop do nothing for names never added, and lookup returns null for them.
 */
package com.brivofen.android.ottplayer

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

object TraceHelper {
    private val traces = HashMap<String, Trace>()

    fun addNewTrace(traceName: String, startOnCreate: Boolean = false) {
        // An existing trace is never replaced. It is only started when startOnCreate asks for it.
        if (traces[traceName] != null) {
            if (startOnCreate) {
                traces[traceName]?.run { start() }
            }
            return
        }
        traces[traceName] = FirebasePerformance.getInstance().newTrace(traceName).also {
            if (startOnCreate) {
                it.start()
            }
        }
    }

    fun stopTrace(traceName: String) {
        traces[traceName]?.stop()
    }

    fun startTrace(traceName: String) {
        traces[traceName]?.run { start() }
    }

    fun getTrace(traceName: String): Trace? {
        return traces[traceName]
    }
}
