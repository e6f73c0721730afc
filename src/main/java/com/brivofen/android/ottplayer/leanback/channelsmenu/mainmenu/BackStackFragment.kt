package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

/**
 * Implemented by fragments that handle Back themselves before the menu does.
 */
interface BackStackFragment {

    /**
     * Returns true when Back was handled inside the fragment.
     */
    fun onBack(): Boolean
}
