package com.brivofen.android.ottplayer.epggrid.time

/**
 * One half-hour label of the time header; startTime is in milliseconds.
 */
class TimeRange(val startTime: Long)
