/*
 * Handles the reply to one search posted by a LoadQueryRunnable and turns it into the fragment's
 * single results row. On success it skips a detached fragment and replaces all rows with one row
 * of already-started shows from visible, unlocked channels. If the request asked for it, it then
 * moves focus to the results after 100 ms. Both outcomes clear the fragment's
 * cancelSearchListener.
 */
package com.brivofen.android.ottplayer.search

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import retrofit2.Call

class SearchResultCallback(private val request: LoadQueryRunnable) :
    ARestService.WrapperCallback<EPGResponseNew> {
    override fun success(response: EPGResponseNew?) {
        val fragment = request.fragment
        // This is cleared first, even for a detached fragment, so the next loadQuery does not call
        // cancel on a finished request.
        fragment.cancelSearchListener = null

        if (fragment.context == null) {
            return
        }

        fragment.mRowsAdapter.clear()

        val listRowAdapter = ArrayObjectAdapter(EpgCardPresenter("categories", fragment.context!!))
        val header =
            HeaderItem(3338, fragment.getString(R.string.results))

        // For example, at tick 1000 a show starting at 1000 stays and one starting at 1010 is
        // dropped. A null response yields an empty row that is still added.
        val currentTick = ServerTimeHelper.getCurrentTimeInSeconds()

        // Only shows that have already started
        val visibleChannels =
            ChannelController.getVisibleAndUnlockedChannelsShows(response?.epgs ?: arrayListOf())
                .filter { epg ->
                    epg.start <= currentTick
                }

        listRowAdapter.addAll(0, visibleChannels)

        val row = ListRow(header, listRowAdapter)
        fragment.mRowsAdapter.add(row)


        val textBox = fragment.view?.findViewById<SearchEditText>(R.id.lb_search_text_editor)
        val searchBar = fragment.view?.findViewById<SearchBar>(R.id.lb_search_bar)

        if (request.shouldFocusOnResults) {
            fragment.searchHandler.postDelayed(object : Runnable {
                override fun run() {
                    fragment.focusOnResults()

                    textBox?.setFocusable(true)
                    searchBar?.setFocusable(true)
                }
            }, 100)
        }
    }

    /**
     * Rows from the last success stay on screen; only the listener is cleared.
     */
    override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {
        request.fragment.cancelSearchListener = null
    }
}
