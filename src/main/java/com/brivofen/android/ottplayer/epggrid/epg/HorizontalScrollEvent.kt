package com.brivofen.android.ottplayer.epggrid.epg

/**
 * newStartTime is the new left edge of the grid in milliseconds; isDayScroll marks a jump of more
 * than one half hour.
 */
class HorizontalScrollEvent(val scrollPixels: Int, val newStartTime: Long, val isDayScroll: Boolean)
