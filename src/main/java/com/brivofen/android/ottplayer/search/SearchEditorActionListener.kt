package com.brivofen.android.ottplayer.search

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * IME action of the search field: search, done, go or the enter key hide the keyboard and submit
 * the typed text to the fragment; other actions are left to the default handling.
 */
class SearchEditorActionListener(private val fragment: SearchFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val isSubmit = actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (actionId == EditorInfo.IME_NULL && event?.action == KeyEvent.ACTION_DOWN)
        if (!isSubmit || !fragment.isAdded) {
            return false
        }
        fragment.hideNativeKeyboard()
        fragment.onQueryTextSubmit(v?.text?.toString())
        return true
    }
}
