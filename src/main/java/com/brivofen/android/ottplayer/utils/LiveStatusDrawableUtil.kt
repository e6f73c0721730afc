/*
 * Chooses a status label for a program, and the branch order decides ties. A null program shows
 * next. Playing beats recorded and live, so an ended program that is being played shows now
 * playing. Recorded is checked before live.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.drawable.Drawable

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

fun EPG?.getLiveStatusDrawable(
    context: Context,
    isCurrentPlaying: Boolean
): Drawable? {
    val isRecorded =
        this != null && this.stop * 1000 < ServerTimeHelper.getCurrentTime()
    val typeDrawable = when {
        this == null -> R.drawable.ic_label_next
        isCurrentPlaying -> R.drawable.ic_label_now_playing
        isRecorded -> R.drawable.ic_label_recorded
        this.isCurrent -> R.drawable.ic_label_live
        else -> R.drawable.ic_label_next
    }
    return context.getDrawable(typeDrawable)
}
