/*
 * Hosts the main channels menu fragment and routes remote keys to it, and closes itself after two
 * minutes without a key release. Every key event is published to keyEventObserver before handling.
 * Back goes to the fragment's onBack, and the menu, colour and guide keys ask the fragment to open
 * a menu by id, which finishes the activity when it succeeds. EventBus is registered only between
 * onStart and onStop, so the activity receives StopHandlerEvent and HeaderItemClickedEvent only
 * while started.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent

import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.HeaderItemClickedEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.utils.ExitAppUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

const val SELECTED_CHANNEL_INDEX = "selected_channel_index"
const val REQUEST_CODE_CHANNELS = 455

class ChannelsMenuActivity : LeanbackActivity() {
    private var mainFragment: MainMenuBrowseFragment? = null
    val keyEventObserver: MutableLiveData<KeyEvent> = MutableLiveData()

    /**
     * This handler and runnable form the inactivity timer. removeCallbacksAndMessages(null) clears
     * any pending close before a new one is posted, so at most one is queued.
     */
    private val closeChannelsMenuHandler = Handler()
    private val closeChannelsMenuRunnable = Runnable {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels_list)
        mainFragment =
            supportFragmentManager.findFragmentById(R.id.channel_list_browser_fragment) as? MainMenuBrowseFragment
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Cancelling the timer here keeps the menu from finishing itself while stopped, and
        // onResume starts a fresh timer.
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        mainFragment?.let {
            if (it.isHidden) {
                supportFragmentManager.beginTransaction().show(it).commit()
            }
        }
        resetInactivityCloseMenuTimer()
    }

    override fun onPause() {
        super.onPause()
        // When the settings row is the current page, the main fragment is hidden on pause, and
        // onResume shows it again.
        mainFragment?.let {
            val fragment = it.getMainFragment()
            if (fragment is SettingsRowFragment)
                supportFragmentManager.beginTransaction().hide(it).commit()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        keyEventObserver.value = event

        if (event.action == KeyEvent.ACTION_UP) {
            // Reset timer on every key release
            resetInactivityCloseMenuTimer()
        }

        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back is consumed only on release and only when the fragment handles it.
                // Otherwise, including the press, it falls through to default dispatch.
                if (event.action == KeyEvent.ACTION_UP && mainFragment?.onBack() == true) return true
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_YELLOW -> {
                return handleNavigationButtonPressed(event, 3)
            }
            KeyEvent.KEYCODE_SEARCH -> {
                return handleNavigationButtonPressed(event, 2)
            }
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_GREEN -> return handleNavigationButtonPressed(
                event,
                5
            )
            KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_PROG_RED -> {
                return handleNavigationButtonPressed(event, 4)
            }
            KeyEvent.KEYCODE_PROG_BLUE -> {
                return handleNavigationButtonPressed(event, 1)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true for both press and release, so these keys never reach default handling. Only
     * the release acts, and the activity finishes only when openMenu reports success. A null
     * mainFragment counts as not opened.
     */
    private fun handleNavigationButtonPressed(
        event: KeyEvent,
        menuId: Int,
    ): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            val isMenuOpened = mainFragment?.openMenu(menuId) ?: false
            if (isMenuOpened) finish()
        }
        return true
    }

    private fun resetInactivityCloseMenuTimer() {
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
        // The delay of 120000 ms is two minutes of inactivity before finish runs.
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, 120000)
    }

    @Subscribe
    fun stopCloseHandler(event: StopHandlerEvent) {
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    @Subscribe
    fun onHeaderItemClicked(event: HeaderItemClickedEvent) {
        // Only the exit category is acted on here, and other categories are ignored.
        when (event.headerItemCategory) {
            CategoriesUtil.CAT_EXIT -> {
                ExitAppUtil.exitApp(this)
            }
        }
    }
}
