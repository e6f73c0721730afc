/*
 * Leanback search screen that searches EPG entries as the user types and shows them as one results
 * row. Text of at least three characters goes through loadQuery, which calls the previous
 * request's cancel listener and posts a LoadQueryRunnable on searchHandler after a 900 ms
 * debounce. SearchResultCallback later fills mRowsAdapter. A title passed as the "epgTitle" intent
 * extra is kept in the file-level searchWord, typed into the box and searched when the view is
 * created, then cleared in onStop.
 */
package com.brivofen.android.ottplayer.search

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.service.EPGService
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.utils.playEpg

// Minimum query length that triggers a search while typing
private const val SEARCH_TEXT_LENGTH = 3

// Debounce delay before a search request is sent
private const val SEARCH_DELAY_MS = 900L

// Query preset from the launching intent, shared across the fragment's lifecycle callbacks
private var searchWord: String? = null

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider,
    BrowseSupportFragment.MainFragmentAdapterProvider, DividerFragment {

    internal val mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    internal val searchHandler = Handler()

    var cancelSearchListener: EPGService.CancelSearchListener? = null
    private var dividerVisibility = false

    private var searchTextEditor: SearchEditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        val searchBar = rootView?.findViewById<SearchBar>(R.id.lb_search_bar)
        searchTextEditor = rootView?.findViewById(R.id.lb_search_text_editor)
        // The editor starts unfocusable. It becomes focusable right away when a title is preset,
        // otherwise 100 ms later through the posted runnable, or whenever focusOnSearch runs.
        searchTextEditor?.setFocusable(false)

        val speechOrb: View? = searchBar?.findViewById<View>(R.id.lb_search_bar_speech_orb)
        speechOrb?.visibility = View.GONE

        activity?.intent?.getStringExtra("epgTitle")?.let {
            searchWord = "\"$it\""
            searchTextEditor?.setFocusable(true)

            focusOnSearch()
        }

        if (searchWord == null) {
            searchTextEditor?.postDelayed(object : Runnable {
                override fun run() {
                    searchTextEditor?.setFocusable(true)
                }

            }, 100)
        }

        DividerFragment.setBackground(dividerVisibility, rootView, context)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only set the empty query the first time the fragment is created.
        if (savedInstanceState == null) {
            setSearchQuery("", false)
        }
        setSearchResultProvider(this)

        if (context != null) {
            badgeDrawable = ContextCompat.getDrawable(context!!, R.drawable.ic_search_sm)
        }

        // Clicking an EPG card plays that show by channel id and start time; clicks on other items
        // are ignored.
        setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, _ ->
            if (item is EPG) {
                activity?.let { playEpg(it, item.chan_id, item.start) }
            }
        })
    }

    /**
     * When hosted in ChannelsMenuActivity, a released D-pad Up with results on screen returns
     * focus to the search bar, as SearchActivity.onKeyDown does; the observer is tied to this
     * fragment's lifecycle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? ChannelsMenuActivity)?.keyEventObserver?.observe(this, Observer { e ->
            if (e != null &&
                e.action == KeyEvent.ACTION_UP &&
                DPadKeyHelper.isUpNavigationEvent(e.keyCode) &&
                hasResults()) {
                focusOnSearch()
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Drop the preset query so it is not reused next time
        searchWord = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // We want to provide our own rows
        rowsSupportFragment.presenterSelector = CategoriesRowSelector()

        val searchBar = view.findViewById<SearchBar>(R.id.lb_search_bar)
        val editText =
            view.findViewById<SearchEditText>(R.id.lb_search_text_editor)
        editText
            .setOnEditorActionListener(SearchEditorActionListener(this))
        // The preset title is shown in the box and searched at once, with focus moving to the
        // results when they arrive.
        searchWord?.let {
            editText?.setText(it, TextView.BufferType.EDITABLE)
            loadQuery(
                it,
                true
            )
        }

        // Submits from the bar are ignored here. Text changes go through onQueryTextChange, and a
        // keyboard dismiss schedules OnKeyboardDismissRunnable after 200 ms, which a later
        // loadQuery drops along with every other message.
        searchBar.setSearchBarListener(object : SearchBar.SearchBarListener {
            override fun onSearchQuerySubmit(query: String?) {

            }

            override fun onSearchQueryChange(query: String?) {
                onQueryTextChange(query)
            }

            override fun onKeyboardDismiss(query: String?) {
                searchHandler.postDelayed(OnKeyboardDismissRunnable(this@SearchFragment), 200)
            }
        })
    }


    /**
     * A submitted query under three characters, which typing never searched, is searched now with
     * focus on the results; anything longer, or null, only moves focus. For example, "ab" calls
     * loadQuery("ab", true), while "abc" just focuses the results.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        if (query != null && query.length < SEARCH_TEXT_LENGTH) {
            loadQuery(query, true)
        }else{
            focusOnResults()
        }
        return true
    }

    internal fun hideNativeKeyboard(){
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm
            .hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun getResultsAdapter(): ObjectAdapter = mRowsAdapter

    /**
     * For short text this returns false and leaves any pending search alone: after "abc" is typed,
     * deleting back to "ab" within 900 ms still lets the "abc" search run.
     */
    override fun onQueryTextChange(newQuery: String?): Boolean {
        if (newQuery != null && newQuery.length >= SEARCH_TEXT_LENGTH) {
            loadQuery(newQuery)
            return true
        }
        return false
    }

    /**
     * Counts rows, not items. SearchResultCallback adds a row even when nothing matches, so this
     * is true after any successful search.
     */
    fun hasResults(): Boolean {
        return mRowsAdapter.size() > 0
    }

    /**
     * Focuses the bar first, then makes the editor focusable again, since onCreateView may have
     * left it unfocusable, before focusing it.
     */
    fun focusOnSearch() {
        view?.findViewById<View>(R.id.lb_search_bar)?.requestFocus()

        val editText =
            view?.findViewById<View>(R.id.lb_search_text_editor)

        editText?.isFocusable = true
        editText?.requestFocus()
    }

    fun focusOnResults() {
        val resultsView = rowsSupportFragment.verticalGridView
        resultsView?.requestFocus()
    }

    private fun loadQuery(query: String, shouldFocusOnResults: Boolean = false) {
        // Drops every pending message, so only the last query typed within 900 ms is sent. For
        // example, typing "abc" and then "abcd" 300 ms later sends only "abcd", 900 ms after the
        // second keystroke.
        searchHandler.removeCallbacksAndMessages(null)

        this.cancelSearchListener?.onCancelSearch()

        val loadQueryRunnable = LoadQueryRunnable(this, query, shouldFocusOnResults)

        searchHandler.postDelayed(
            loadQueryRunnable,
            SEARCH_DELAY_MS
        )
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)
    }

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(dividerVisibility, view, context)
    }
}
