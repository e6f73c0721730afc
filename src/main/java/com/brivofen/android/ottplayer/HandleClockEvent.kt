package com.brivofen.android.ottplayer

/**
 * Tells the TV screen how to show its clock: 3 = always on, 0 = only with the menu.
 */
class HandleClockEvent(val mode: Int)
