package com.brivofen.android.ottplayer.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Whether the context can still be used for the UI: not null, and not (wrapping) a finishing or
 * destroyed activity.
 */
fun isAvailable(context: Context?): Boolean {
    var base: Context? = context ?: return false
    // A view's context may wrap the activity (e.g. a ContextThemeWrapper).
    while (base is ContextWrapper && base !is Activity) {
        base = base.baseContext
    }
    if (base is Activity) {
        return !base.isFinishing && !base.isDestroyed
    }
    return true
}
