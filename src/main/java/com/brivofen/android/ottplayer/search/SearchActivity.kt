/*
 * Hosts SearchFragment in the search container and steers D-pad focus back to its search bar.
 * onCreate stores an optional "epgTitle" extra wrapped in double quotes, then commits the
 * fragment. onKeyDown sends focus to the search bar on Left when there are no results, or on Up
 * when there are, and always passes the key on.
 */
package com.brivofen.android.ottplayer.search

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity

class SearchActivity : LeanbackActivity() {
    /**
     * Created together with the activity, so onKeyDown queries the same instance that
     * replaceFragment commits.
     */
    val fragment = SearchFragment()

    var searchWord: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        if (intent.extras != null) {
            if (intent.getStringExtra("epgTitle") != null) {
                searchWord = "\"" + intent.getStringExtra("epgTitle")!! + "\""
            }
        }

        replaceFragment(fragment)

    }

    private fun replaceFragment(fragment: Fragment) {

        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.search_activity_container, fragment)

        transaction.commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (DPadKeyHelper.isLeftNavigationEvent(keyCode) && !fragment.hasResults()
            || DPadKeyHelper.isUpNavigationEvent(keyCode) && fragment.hasResults()) {
            fragment.focusOnSearch()
        }
        return super.onKeyDown(keyCode, event)
    }

}
