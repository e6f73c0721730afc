/*
 * Immutable value object wrapping one Boolean, atBottom, and equality compares that flag.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

data class ChannelsBottomReached(val atBottom: Boolean)
