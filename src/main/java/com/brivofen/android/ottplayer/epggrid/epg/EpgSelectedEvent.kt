/*
 * Bus event naming the selected channel, its time and grid focus.
 */
package com.brivofen.android.ottplayer.epggrid.epg

class EpgSelectedEvent(val channelId: String, val startTime: Long, val hasFocus: Boolean)
