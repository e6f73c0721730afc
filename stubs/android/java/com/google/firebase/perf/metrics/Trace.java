/*
 * Stand-in for Firebase Performance's Trace (the Firebase packages can't be resolved here). It
 * measures the time between start() and stop() and writes it to android.util.Log.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private long startMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
        Log.d(TAG, "trace started: " + name);
    }

    /**
     * A trace that was never started reports nothing.
     */
    public void stop() {
        if (startMillis < 0) {
            return;
        }
        Log.d(TAG, "trace stopped: " + name + " after " + (SystemClock.elapsedRealtime() - startMillis) + " ms");
        startMillis = -1;
    }
}
