package com.brivofen.android.ottplayer.search

/**
 * Runs shortly after the search keyboard is dismissed: hides the native keyboard and, when there
 * are results, moves focus onto them.
 */
class OnKeyboardDismissRunnable(private val fragment: SearchFragment) : Runnable {

    override fun run() {
        // The fragment may have been closed during the delay.
        if (!fragment.isAdded || fragment.context == null) {
            return
        }
        fragment.hideNativeKeyboard()
        if (fragment.hasResults()) {
            fragment.focusOnResults()
        }
    }
}
