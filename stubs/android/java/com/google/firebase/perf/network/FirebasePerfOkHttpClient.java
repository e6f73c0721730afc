/*
 * Stand-in for Firebase Performance's OkHttp wrapper (the Firebase packages can't be resolved
 * here). It hands the call on to OkHttp and logs the request's time and result.
 */
package com.google.firebase.perf.network;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    private static final String TAG = "FirebasePerformance";

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        long start = SystemClock.elapsedRealtime();
        try {
            Response response = call.execute();
            log(call, "HTTP " + response.code(), start);
            return response;
        } catch (IOException e) {
            log(call, e.toString(), start);
            throw e;
        }
    }

    public static void enqueue(Call call, final Callback callback) {
        final long start = SystemClock.elapsedRealtime();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log(call, e.toString(), start);
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                log(call, "HTTP " + response.code(), start);
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Firebase Performance's own wrapper records each request as a network trace (method, URL,
     * response code, timing, payload sizes) and uploads it to Firebase; this stub records nothing
     * and only writes this one Log line.
     */
    private static void log(Call call, String result, long start) {
        Log.d(TAG, "network request " + call.request().method() + " " + call.request().url() + ": "
                + result + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
