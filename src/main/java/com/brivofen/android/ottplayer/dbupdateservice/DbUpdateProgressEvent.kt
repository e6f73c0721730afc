package com.brivofen.android.ottplayer.dbupdateservice

/**
 * Progress offset to add and the time in milliseconds to animate it over.
 */
class DbUpdateProgressEvent(val progress: Int, val duration: Long)
