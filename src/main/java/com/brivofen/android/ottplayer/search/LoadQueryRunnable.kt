package com.brivofen.android.ottplayer.search

import com.brivofen.android.ottplayer.backend.rest.service.EPGService

/**
 * One debounced search: sends the title search and keeps its cancel listener on the fragment, so
 * the next query can cancel it. SearchResultCallback reads the fragment and the focus flag back.
 */
class LoadQueryRunnable(
    val fragment: SearchFragment,
    private val query: String,
    val shouldFocusOnResults: Boolean
) : Runnable {

    override fun run() {
        // A closed fragment sends nothing.
        if (fragment.context == null) {
            return
        }
        try {
            fragment.cancelSearchListener = EPGService.searchEpgs(query, SearchResultCallback(this))
        } catch (e: IllegalStateException) {
            // MHApi is not initialized: the hosting screen cannot work, as elsewhere in the menus.
            fragment.activity?.finish()
        }
    }
}
