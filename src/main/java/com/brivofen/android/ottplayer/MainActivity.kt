/*
 * Starts by making sure ChannelController has a channel list. It then routes the launch intent,
 * and any later one, through handleIntent into playChannel, which either hands the channel to the
 * playback fragment or stops it and shows the PIN layout. ChannelController.currentChannel is the
 * shared state: playChannel writes it first, and zapping, the PIN path, the guide and the menu
 * handoff all read it back. Keys are dispatched here before the views see them, and the clock is a
 * main-looper runnable that reposts itself each minute. EventBus events arrive between onCreate
 * and onDestroy, and reminder callbacks between onResume and onPause.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.leanback.app.GuidedStepSupportFragment

import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.ReminderDialogFragment
import com.brivofen.android.ottplayer.epggrid.CURRENT_CHANNEL_ID_KEY
import com.brivofen.android.ottplayer.epggrid.CURRENT_EPG_END_KEY
import com.brivofen.android.ottplayer.epggrid.CURRENT_EPG_START_KEY
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity
import com.brivofen.android.ottplayer.epggrid.REQUEST_CODE_GRID
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.PlaybackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.REQUEST_CODE_CHANNELS
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.reminder.IReminderHandler
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.views.LockedChannelLayout
import com.google.android.exoplayer2.C

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The TV: plays the current channel (PlaybackFragment), shows the PIN screen over a locked one
 * (LockedChannelLayout), zaps, opens the channels menu and the guide, shows the clock and
 * announces due reminders.
 *
 * Intents: from login (extras chan_id and start), playEpg (type "play_channel_intent_type", extras
 * selected_channel and optional selected_epg_start) and openMenu (action = one of the MENU_*
 * names below).
 */
class MainActivity : BaseActivity(), IReminderHandler {

    /**
     * Zaps through the channels in menu order; LockedChannelLayout calls it too.
     */
    inner class ChannelZapper {
        fun nextChannel() {
            zap(1)
        }

        fun previousChannel() {
            zap(-1)
        }

        /**
         * Wraps at both ends with floorMod: with 5 channels, step -1 from index 0 gives
         * floorMod(-1, 5) = 4, the last channel, and step 1 from index 4 gives floorMod(5, 5) = 0.
         * A negative index from getChannelIndex starts at the first channel whatever the step.
         */
        private fun zap(step: Int) {
            val channels = ChannelController.channelsForChannelMenu
            // With no channels there is nothing to index, and floorMod by a size of zero would
            // throw.
            if (channels.isEmpty()) {
                return
            }
            val index = ChannelController.getChannelIndex(ChannelController.currentChannel?.channelInfo)
            val next = if (index < 0) 0 else Math.floorMod(index + step, channels.size)
            playChannel(channels[next], null)
        }
    }

    @JvmField
    val controller = ChannelZapper()

    private lateinit var playbackFragment: PlaybackFragment
    private lateinit var playbackContainer: View
    private lateinit var lockedChannelContainer: FrameLayout
    /**
     * Created on the first locked channel, then kept and reused for later ones.
     */
    private var lockedChannelLayout: LockedChannelLayout? = null
    private lateinit var clockTextView: TextView
    /**
     * Set once the channel list is ready; until then onNewIntent only stores the intent, and
     * onChannelsLoaded handles it.
     */
    private var channelsLoaded = false

    /**
     * Posts to the main looper, so the runnable may touch clockTextView directly.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself on every run, so it keeps going until showClock or onDestroy removes it from
     * clockHandler.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            // Taking now as milliseconds, a time 45_300 past the minute gives a delay of 60_000 -
            // 45_300 = 14_700, so the next run lands on the following minute and the shown HH:mm
            // stays aligned.
            val now = ServerTimeHelper.getCurrentTime()
            clockTextView.text = TimeUtil.formatDateHHmm(now)
            // Next tick on the minute boundary.
            clockHandler.postDelayed(this, 60_000 - now % 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        playbackContainer = findViewById(R.id.main_playback_container)
        lockedChannelContainer = findViewById(R.id.main_locked_channel_container)
        clockTextView = findViewById(R.id.main_clock_text_view)

        // After a recreation the fragment manager already holds the restored PlaybackFragment, and
        // reusing it keeps a second player out of the container. commitNow attaches a new one
        // synchronously, because onChannelsLoaded may call play on it before onCreate returns.
        val existing = supportFragmentManager.findFragmentById(R.id.main_playback_container) as? PlaybackFragment
        playbackFragment = existing ?: PlaybackFragment().also {
            supportFragmentManager.beginTransaction().replace(R.id.main_playback_container, it).commitNow()
        }

        // Registered here and unregistered in onDestroy, so clock and settings events reach the
        // activity even while it is paused.
        EventBus.getDefault().register(this)

        // A start from login (no type, no menu action) loads the channels of the user who just logged in.
        if (ChannelController.channelsForChannelMenu.isEmpty() || intent.type == null && intent.action == null) {
            // Reached when the list is empty or, as && binds tighter than ||, when the intent has
            // neither type nor action; intent handling then waits for this callback.
            ChannelController.loadChannels {
                onChannelsLoaded()
            }
        } else {
            // The cached list is used at once, so intents from the menu or the guide do not wait
            // for a reload.
            onChannelsLoaded()
        }
    }

    private fun onChannelsLoaded() {
        // Guards the load callback in case it arrives after the activity is destroyed, when its
        // views and fragment must not be touched.
        if (isDestroyed) {
            return
        }
        channelsLoaded = true
        // Reads the activity's current intent, which onNewIntent may have replaced while the load
        // was running.
        handleIntent(intent, true)
        // Announces reminders stored before this start.
        ReminderHelper.triggerReminderChecks(DBManager.getInstance(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the newest intent for onChannelsLoaded if the channel list is still
        // loading.
        setIntent(intent)
        if (channelsLoaded) {
            handleIntent(intent, false)
        }
    }

    /**
     * On the first start something always plays: the requested channel or programme, else the
     * current channel, else the first one.
     */
    private fun handleIntent(intent: Intent, isFirstStart: Boolean) {
        // A branch that finds no channel does not return, so it falls to the end, where only a
        // first start plays something.
        when {
            intent.type == PLAY_CHANNEL_INTENT_TYPE -> {
                // hasExtra is checked first because getLongExtra's default of 0 cannot be told
                // apart from a real value; a missing extra gives null, which plays live.
                val start = if (intent.hasExtra(SELECTED_EPG_START)) intent.getLongExtra(SELECTED_EPG_START, 0) else null
                val channel = ChannelController.getChannelItemByID(intent.getStringExtra(SELECTED_CHANNEL))
                if (channel != null) {
                    playChannel(channel, start)
                    return
                }
            }
            intent.hasExtra(LOGIN_CHANNEL_ID) -> {
                val start = if (intent.hasExtra(LOGIN_START)) intent.getLongExtra(LOGIN_START, 0) else null
                // Example: start 1_000 with the server clock at 900 seconds fails takeIf and plays
                // live, while start 800 plays from the programme's start.
                val channel = ChannelController.getChannelItemByID(intent.getStringExtra(LOGIN_CHANNEL_ID))
                if (channel != null) {
                    // A programme that has not started yet plays live.
                    playChannel(channel, start?.takeIf { it <= ServerTimeHelper.getCurrentTimeInSeconds() })
                    return
                }
            }
            // A null action is not a key of MENU_STATES, so intents without an action skip this
            // branch.
            MENU_STATES.containsKey(intent.action) || intent.action == MENU_GUIDE -> {
                if (isFirstStart) {
                    // The menu opens over something playing, so a first start still starts the
                    // current or first channel.
                    playCurrentOrFirstChannel()
                }
                // getValue cannot miss here, because the branch is entered only for a MENU_STATES
                // key or MENU_GUIDE.
                if (intent.action == MENU_GUIDE) openGuide() else openChannelsMenu(MENU_STATES.getValue(intent.action!!))
                return
            }
        }
        if (isFirstStart) {
            playCurrentOrFirstChannel()
        }
    }

    private fun playCurrentOrFirstChannel() {
        val current = ChannelController.currentChannel
        // Looks the id up again, so the item comes from the loaded list. An id no longer there
        // falls back to the first channel, and an empty list plays nothing.
        val channel = ChannelController.getChannelItemByID(current?.channelInfo?.id)
        if (channel != null) {
            // Keeps the stored programme start, so the programme played before is played again
            // from its start.
            playChannel(channel, current?.epgStartSec)
        } else {
            ChannelController.channelsForChannelMenu.firstOrNull()?.let { playChannel(it, null) }
        }
    }

    /**
     * Plays the channel live; LockedChannelLayout calls it after the right PIN. A programme that
     * was asked for on this channel before its PIN was given plays from its start.
     */
    fun playChannelItem(item: ChannelItem) {
        val current = ChannelController.currentChannel
        // Example: a locked channel asked for with start 5_000 is stored with that start by
        // playChannel. After the PIN, this reads 5_000 back for the same id, while any other
        // channel gets null and plays live.
        playChannel(item, if (current?.channelInfo?.id == item.id) current?.epgStartSec else null)
    }

    private fun playChannel(item: ChannelItem, epgStartSec: Long?) {
        // Written before the lock check, so a locked channel's requested start is kept for
        // playChannelItem after the PIN.
        ChannelController.currentChannel = ChannelController.PlayingChannel(item, epgStartSec)
        if (item.isLocked()) {
            // The player is stopped so nothing keeps playing behind the PIN screen.
            playbackFragment.stop()
            changeMainView(true)
            // Created lazily and added once to the container as a full-size child; later locked
            // channels reuse it.
            val layout = lockedChannelLayout ?: LockedChannelLayout(this).also {
                lockedChannelContainer.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                lockedChannelLayout = it
            }
            layout.updateChannelLogo(item)
            layout.showPassword(item)
        } else {
            changeMainView(false)
            playbackFragment.play(item, epgStartSec)
        }
    }

    /**
     * true shows the PIN screen over a stopped player; false leaves it and shows playback.
     */
    fun changeMainView(isLocked: Boolean) {
        lockedChannelContainer.visibility = if (isLocked) View.VISIBLE else View.GONE
        // INVISIBLE, not GONE, keeps the playback container's layout while the PIN screen covers
        // it.
        playbackContainer.visibility = if (isLocked) View.INVISIBLE else View.VISIBLE
        if (!isLocked) {
            // Focus goes back to the player so D-pad keys reach it once the PIN screen hides.
            playbackContainer.requestFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reminder callbacks are taken only while resumed, since onEpgStartSoon shows a dialog
        // through the fragment manager.
        ReminderHelper.registerAlarmHandler(this)
        // Re-reads the setting on each resume; isClockAlwaysOn is nullable, and null hides the
        // clock.
        showClock(ChannelController.isClockAlwaysOn == true)
    }

    override fun onPause() {
        super.onPause()
        ReminderHelper.unRegisterLastAlarmHandler()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Stops the self-reposting clock runnable, which would otherwise keep running against a
        // destroyed activity.
        clockHandler.removeCallbacks(clockRunnable)
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A chooser opened over the player takes every key.
        if (GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(supportFragmentManager) != null) {
            return super.dispatchKeyEvent(event)
        }
        // The PIN screen gets keys first, and only those it does not consume go on to the mapping
        // below.
        val isLocked = lockedChannelContainer.visibility == View.VISIBLE
        if (isLocked && lockedChannelLayout?.handleKeyEvent(event) == true) {
            return true
        }
        val isUp = event.action == KeyEvent.ACTION_UP
        // Branches that do not return fall through to the default dispatch at the end of the
        // method.
        when (val keyCode = DPadKeyHelper.getMappedKeyCodeForDevice(event.keyCode)) {
            // The same keys open the same sections as inside ChannelsMenuActivity. The menu opens
            // on release, so the release does not reach (and close) it.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_YELLOW,
            KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_BLUE -> {
                if (isUp) openChannelsMenu(KEY_MENU_STATES.getValue(keyCode))
                return true
            }
            KeyEvent.KEYCODE_GUIDE -> {
                if (isUp) openGuide()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Zapping acts on key down, so a held key that repeats down events zaps on each
                // repeat; the matching up event is still consumed.
                if (event.action == KeyEvent.ACTION_DOWN) controller.nextChannel()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN) controller.previousChannel()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                // With the controls shown, up and down move inside them.
                if (!isLocked && !playbackFragment.isControlsOverlayVisible) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) controller.nextChannel() else controller.previousChannel()
                    }
                    // Consumed on both down and up, so the playback fragment never sees up or down
                    // while zapping is active.
                    return true
                }
            }
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, KeyEvent.KEYCODE_CAPTIONS, KeyEvent.KEYCODE_TV_ZOOM_MODE -> {
                // While locked, these keys fall through to the default dispatch instead of opening
                // a chooser for a stopped player.
                if (!isLocked) {
                    // KEY_TRACK_TYPES maps each key to an ExoPlayer track type, so the zoom key
                    // opens the video track chooser.
                    if (isUp) playbackFragment.openTrackChooser(KEY_TRACK_TYPES.getValue(keyCode))
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun openChannelsMenu(state: Int) {
        // Only states 1 and 3 leave a trace entry; the others open the menu without one.
        when (state) {
            1 -> TraceHelper.addNewTrace("Channel List : all categories", true)
            3 -> TraceHelper.addNewTrace("Categories - Menu", true)
        }
        val intent = Intent(this, ChannelsMenuActivity::class.java)
        // The state number picks the section ChannelsMenuActivity opens in, using the values of
        // MENU_STATES and KEY_MENU_STATES.
        intent.putExtra("channels_menu_state", state)
        putPlayingProgramme(intent)
        startActivityForResult(intent, REQUEST_CODE_CHANNELS)
    }

    private fun openGuide() {
        TraceHelper.addNewTrace("Epg Grid", true)
        val intent = Intent(this, EpgGridActivity::class.java)
        intent.putExtra(CURRENT_CHANNEL_ID_KEY, ChannelController.currentChannel?.channelInfo?.id)
        putPlayingProgramme(intent)
        startActivityForResult(intent, REQUEST_CODE_GRID)
    }

    /**
     * A programme played from its start, or live the programme on air, is handed on, so the guide
     * opens on it.
     */
    private fun putPlayingProgramme(intent: Intent) {
        // Any missing piece (no current channel, no id, no start or no end) returns before
        // anything is put, so the intent carries both keys or neither.
        val playing = ChannelController.currentChannel ?: return
        val now = ServerTimeHelper.getCurrentTimeInSeconds()
        val channelId = playing.channelInfo?.id ?: return
        // The database is queried only when playing live, and the first programme with start <=
        // now < stop counts as on air.
        val onAir = if (playing.epgStartSec != null) null else DBManager.getInstance(this).getSortedEpgsAsc(listOf(channelId), now)[channelId]?.firstOrNull { it.start <= now && it.stop > now }
        val start = playing.epgStartSec ?: onAir?.start ?: return
        // Example: live at server time 1_000 with a programme 900–1_200 gives start 900 and end
        // 1_200, unless the fragment reports its own end. A programme played from 500 needs the
        // fragment's end, or nothing is put.
        val end = playbackFragment.epgEndSec ?: onAir?.stop ?: return
        intent.putExtra(CURRENT_EPG_START_KEY, start)
        intent.putExtra(CURRENT_EPG_END_KEY, end)
    }

    private fun showClock(show: Boolean) {
        // Removing first keeps repeated calls from stacking runnables that would tick twice per
        // minute.
        clockHandler.removeCallbacks(clockRunnable)
        clockTextView.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Runs synchronously to show the time at once, and the run also schedules the next
            // tick.
            clockRunnable.run()
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, where the clock view and handler may be used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHandleClockEvent(event: HandleClockEvent) {
        // 3 shows the clock; any other mode keeps it only while the setting says always on.
        showClock(event.mode == CLOCK_ALWAYS_ON || ChannelController.isClockAlwaysOn == true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDefaultSettingsChanged(event: DefaultSettingsChangedEvent) {
        // Reapplies the default track choices to the playback fragment when they change.
        playbackFragment.applyTrackSettings()
    }

    /**
     * Play and dismiss both delete the reminder, while snooze hands it to ReminderHelper instead.
     * The play action plays the reminder's channel live, and nothing plays if its id is not in the
     * channel list.
     */
    override fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long) {
        val dialog = ReminderDialogFragment.newInstance(reminder.title, minutesToStart)
        dialog.onPlayChannelClick = {
            ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, DBManager.getInstance(this))
            ChannelController.getChannelItemByID(reminder.channelId)?.let { playChannel(it, null) }
        }
        dialog.onSnoozeClick = {
            ReminderHelper.snoozeReminder(reminder, DBManager.getInstance(this))
        }
        dialog.onDismissListener = {
            ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, DBManager.getInstance(this))
        }
        // A fixed tag names the dialog in the fragment manager.
        dialog.show(supportFragmentManager, REMINDER_DIALOG_TAG)
    }

    companion object {
        /**
         * Extra keys and the intent type read by handleIntent.
         */
        const val PLAY_CHANNEL_INTENT_TYPE = "play_channel_intent_type"
        const val SELECTED_CHANNEL = "selected_channel"
        const val SELECTED_EPG_START = "selected_epg_start"
        const val LOGIN_CHANNEL_ID = "chan_id"
        const val LOGIN_START = "start"

        /**
         * Menu names for openMenu(context, menu); each opens ChannelsMenuActivity in its section
         * (channels_menu_state), except MENU_GUIDE, which opens the guide.
         */
        const val MENU_CHANNELS = "channels"
        const val MENU_SEARCH = "search"
        const val MENU_RECORDED = "recorded"
        const val MENU_SETTINGS = "settings"
        const val MENU_GRID = "grid"
        const val MENU_GUIDE = "guide"

        /**
         * Maps a menu action to its channels_menu_state number; MENU_GUIDE is left out because it
         * opens the guide instead.
         */
        private val MENU_STATES = mapOf(
            MENU_CHANNELS to 1,
            MENU_SEARCH to 2,
            MENU_RECORDED to 3,
            MENU_SETTINGS to 4,
            MENU_GRID to 5
        )

        /**
         * ChannelsMenuActivity's own key mapping.
         */
        private val KEY_MENU_STATES = mapOf(
            KeyEvent.KEYCODE_MENU to 3,
            KeyEvent.KEYCODE_INFO to 3,
            KeyEvent.KEYCODE_PROG_YELLOW to 3,
            KeyEvent.KEYCODE_SEARCH to 2,
            KeyEvent.KEYCODE_PROG_GREEN to 5,
            KeyEvent.KEYCODE_SETTINGS to 4,
            KeyEvent.KEYCODE_PROG_RED to 4,
            KeyEvent.KEYCODE_PROG_BLUE to 1
        )

        /**
         * ExoPlayer track types handed to openTrackChooser.
         */
        private val KEY_TRACK_TYPES = mapOf(
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK to C.TRACK_TYPE_AUDIO,
            KeyEvent.KEYCODE_CAPTIONS to C.TRACK_TYPE_TEXT,
            KeyEvent.KEYCODE_TV_ZOOM_MODE to C.TRACK_TYPE_VIDEO
        )

        /**
         * Mode value of HandleClockEvent that forces the clock on.
         */
        private const val CLOCK_ALWAYS_ON = 3
        private const val REMINDER_DIALOG_TAG = "REMINDER_DIALOG"
    }
}
