package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

/**
 * Defines the event triggered by headers transition of the main menu.
 *
 * @param start  Defines whether the animation has been started
 * @param withHeaders  Defines whether headers are being shown.
 */
data class HeadersTransitionEvent(val start: Boolean, val withHeaders:Boolean)
