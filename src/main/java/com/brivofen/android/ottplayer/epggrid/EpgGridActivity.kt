/*
 * Hosts the programme grid screen. It reads a channel id and an optional programme start and end
 * time from the launching intent and hands them to a new grid fragment placed in the container.
 * Key events go to that fragment first.
 */
package com.brivofen.android.ottplayer.epggrid

import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.Fragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.base.BaseActivity

class EpgGridActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)
        val fragment = EpgGridFragment()


        fragment.currentChannelId = intent.getStringExtra(CURRENT_CHANNEL_ID_KEY)
        val currentEpgStartTime = intent.getLongExtra(CURRENT_EPG_START_KEY, -1)
        val currentEpgEndTime = intent.getLongExtra(CURRENT_EPG_END_KEY, -1)
        // The times are passed on only when both extras are present; with just one of them, the
        // fragment keeps its defaults.
        if (currentEpgStartTime != -1L && currentEpgEndTime != -1L) {
            fragment.currentEpgStartTime = currentEpgStartTime
            fragment.currentEpgEndTime = currentEpgEndTime
        }
        replaceFragment(fragment)
        TraceHelper.stopTrace("Epg Grid")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // This is null before the replace transaction has run.
        val fragment = supportFragmentManager.findFragmentById(R.id.epg_activity_container) as EpgGridFragment?
        if (fragment != null) {
            // When the fragment reports the key as handled, the activity's default handling is
            // skipped.
            if (fragment.dispatchKeyEvent(event)) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }


    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.epg_activity_container, fragment)
        // A plain commit is only scheduled, so the fragment is not yet attached when onCreate
        // returns.
        fragmentTransaction.commit()
    }
}

const val REQUEST_CODE_GRID = 456

/**
 * Callers must put their extras under these same keys, since onCreate reads them by these names.
 */
const val CURRENT_CHANNEL_ID_KEY = "current_channel_id"
const val CURRENT_EPG_START_KEY = "current_epg_start"
const val CURRENT_EPG_END_KEY = "current_epg_end"
