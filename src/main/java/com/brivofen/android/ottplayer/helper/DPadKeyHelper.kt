package com.brivofen.android.ottplayer.helper

import android.view.KeyEvent

/**
 * Sorts remote-control key codes into the classes the screens react to.
 */
object DPadKeyHelper {

    /**
     * The digit keys KEYCODE_0..KEYCODE_9 (7..16). Callers take the digit as keyCode - KEYCODE_0.
     */
    @JvmStatic
    fun isNumberKeyEvent(keyCode: Int): Boolean {
        return keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9
    }

    @JvmStatic
    fun isUpNavigationEvent(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
    }

    @JvmStatic
    fun isDownNavigationEvent(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
    }

    @JvmStatic
    fun isLeftNavigationEvent(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
    }

    @JvmStatic
    fun isRightNavigationEvent(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
    }

    /**
     * Page up, or channel up on remotes without page keys.
     */
    @JvmStatic
    fun isPageUpNavigationEvent(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP
    }

    /**
     * Page down, or channel down on remotes without page keys.
     */
    @JvmStatic
    fun isPageDownNavigationEvent(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
    }

    /**
     * Maps keys some remotes send in place of the usual ones: the numeric keypad's digits become
     * KEYCODE_0..KEYCODE_9 and its enter key (and ENTER) becomes DPAD_CENTER. Other keys are
     * returned unchanged.
     */
    @JvmStatic
    fun getMappedKeyCodeForDevice(keyCode: Int): Int {
        return when (keyCode) {
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                KeyEvent.KEYCODE_0 + (keyCode - KeyEvent.KEYCODE_NUMPAD_0)
            KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_ENTER -> KeyEvent.KEYCODE_DPAD_CENTER
            else -> keyCode
        }
    }
}
