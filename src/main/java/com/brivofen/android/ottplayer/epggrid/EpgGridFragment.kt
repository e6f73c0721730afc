/*
 * Shows a TV programme guide grid: a half-hour time header, a column of channel rows, a matching
 * list of programme rows, and an info panel for the selected programme. Keys arrive through
 * dispatchKeyEvent. Up and down move between rows and load more channels at either end; left and
 * right step between programmes or shift the window by half an hour; page keys shift it by a day.
 * The horizontal position is held as two millisecond timestamps, currentFocusTimestamp and
 * firstShownTimestamp, while programme start and stop are seconds, so every comparison multiplies
 * by 1000. Programme rows are filled by GetDbEpgsTask into the shared epgGridInfoList, scrolling
 * reaches the rows as HorizontalScrollEvent over EventBus, and a minute timer runs between onStart
 * and onStop.
 */
package com.brivofen.android.ottplayer.epggrid

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel
import com.brivofen.android.ottplayer.epggrid.channels.ChannelsGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.epggrid.epg.HorizontalScrollEvent
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.epggrid.time.TimeAdapter
import com.brivofen.android.ottplayer.epggrid.time.TimeRange
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.playEpg
import kotlinx.android.synthetic.main.fragment_epg.*
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.Calendar

/**
 * One step of horizontal movement; the header scrolls by one half_hour_width of pixels for each of
 * these.
 */
private const val HALF_HOUR_MILLIS: Long = 1800_000
/**
 * The scroll asked for by page keys; validateScrollLeft and validateScrollRight may shorten it.
 */
private const val DAY_MILLIS: Long = 86_400_000

/**
 * Works as a BrowseSupportFragment main fragment through MainFragmentAdapter, and also inside
 * EpgGridActivity, where onViewCreated marks it expanded from the start.
 */
class EpgGridFragment() : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Header slots, each holding a start time in milliseconds; initTimeAdapter adds them and
     * ensureTimeRanges extends them at either end.
     */
    private val timeRangeList = ArrayList<TimeRange>()

    /**
     * Programme rows, indexed by currentChannelIndex. This class only clears the list and shifts
     * each row's startTime; EpgGridAdapter is built over this same instance, so rows added here
     * show up in the grid.
     */
    val epgGridInfoList = ArrayList<EpgModel>()

    /**
     * Seconds, like EPG.stop; initTime reads it together with currentEpgStartTime.
     */
    var currentEpgEndTime: Long? = null

    /**
     * Seconds. The setter also copies the first non-null value into currentLocalStartTime and
     * never overwrites that copy afterwards.
     */
    var currentEpgStartTime: Long? = null
        set(value) {
            field = value
            if (currentLocalStartTime == null) {
                currentLocalStartTime = value
            }
        }

    private var currentLocalStartTime: Long? = null

    /**
     * Channel the grid is centred on; goToChannel sets it before reloading, and like the start
     * time, the first non-null value is copied into currentLocalChanId.
     */
    var currentChannelId: String? = null
        set(value) {
            field = value
            if (currentLocalChanId == null) {
                currentLocalChanId = value
            }
        }

    private var currentLocalChanId: String? = null

    /**
     * Index of the selected programme within the focused row; several paths clamp it because it is
     * not reset when the row changes except through selectCurrentTimeEpg.
     */
    var currentEpgIndex = 0
    /**
     * Row index into epgGridInfoList.
     */
    var currentChannelIndex = 0
    /**
     * Focused row position as compared with the RecyclerView's visible positions; it changes by
     * one per up or down press and decides when lists scroll or load more channels.
     */
    var currentFocusPosition = 0

    /**
     * Not assigned anywhere in this class.
     */
    var lastEpgEndTime: Long = 0
    var firstEpgStartTime: Long = 0

    private var isExpanded = false

    /**
     * Millisecond time the horizontal selection is anchored to; moved by every grid scroll and
     * used to pick a programme when the row changes.
     */
    private var currentFocusTimestamp = ServerTimeHelper.getCurrentTime()

    private val channelsDataList = ArrayList<ChannelGridModel>()
    /**
     * The full channel list; the grid shows a window of it, and every index lookup here goes back
     * to this list.
     */
    private val channelsList = ChannelController.channelsForChannelMenu

    /**
     * Millisecond time at the left edge of the grid; the hour line's offset and
     * HorizontalScrollEvent are derived from it.
     */
    var firstShownTimestamp = ServerTimeHelper.getCurrentTime()

    /**
     * While true, a locked channel's thumbnail is left as it is instead of being replaced with the
     * locked drawable; set after a correct password and cleared on every vertical move.
     */
    private var shouldUpdateThumbnailOfLockedChannel = false
    /**
     * Set between the browse transition's start and end; canPerformClick rejects navigation keys
     * meanwhile.
     */
    private var mInTransition = false

    /**
     * elapsedRealtime of the last accepted navigation key, for throttling.
     */
    private var lastClickTime: Long = 0

    /**
     * Carries delayed programme selection and left-scroll events; onStop clears it.
     */
    val handler = Handler()
    /**
     * Carries the once-a-minute refresh chain.
     */
    private val timeHandler = Handler()

    /**
     * Waits for the end of channel-number typing; each digit restarts its 3 s delay.
     */
    private var selectByNumberChannelMenuHandler = Handler()

    /**
     * Attached to channelsRecyclerView in onStart and removed in onStop, so all grid keys go
     * through dispatchKeyEvent.
     */
    private val mOnKeyListener = View.OnKeyListener { _, _, event ->
        dispatchKeyEvent(event)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_epg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before loadGridInfo, because initTimeAdapter builds the header from the
        // firstShownTimestamp computed here.
        initTime()

        EventBus.getDefault().post(HandleClockEvent(0))

        timeRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        channelsRecyclerView.layoutManager = LinearLayoutManager(context)
        epgRecyclerView.layoutManager = LinearLayoutManager(context)

        // Hosted on its own screen: add overscan-safe left padding to the info panel and drop the
        // thumbnail's end margin.
        if (activity is EpgGridActivity) {
            isExpanded = true
            val overScanHorizontalMargin = resources.getDimensionPixelSize(R.dimen.overscan_safe_horizontal_margin)
            epg_info_layout.setPadding(overScanHorizontalMargin, epg_info_layout.paddingTop, epg_info_layout.paddingRight, epg_info_layout.paddingBottom)

            val lp = tumbnailImageView.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.marginEnd = 0
                tumbnailImageView.layoutParams = lp
            }
        }

        // With no item animators, rows inserted at either end and the header's scrollBy shifts
        // happen without animation.
        channelsRecyclerView.itemAnimator = null
        epgRecyclerView.itemAnimator = null
        timeRecyclerView.itemAnimator = null

        loadGridInfo(currentChannelId)

        updateHourLine()

        val currentCalendarTime = Calendar.getInstance()
        currentCalendarTime.timeInMillis = ServerTimeHelper.getCurrentTime()


    }

    override fun onStart() {
        super.onStart()
        // The minute timer is first aimed at the next minute boundary, then repeats every 60 s
        // from there.
        channelsRecyclerView.setOnKeyListener(mOnKeyListener)
        triggerTimeHandler(getMillisTillNextMinute())
        // Only the expanded grid takes focus itself; embedded in the browse screen, focus is left
        // alone.
        if (isExpanded) {
            channelsRecyclerView.requestFocus()
        }
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return MainFragmentAdapter(this)
    }

    /**
     * Remaining milliseconds in the current device-clock minute; at second 45 it gives 15000, at
     * second 0 a full 60000.
     */
    private fun getMillisTillNextMinute(): Long {
        return (60 - Calendar.getInstance()[Calendar.SECOND]).toLong() * 1000
    }

    /**
     * Picks a window of up to 16 channels around firstChannelId and rebuilds the header, channel
     * rows and programme rows from it. Example with 20 channels: target at index 10 gives start 6,
     * window 6 to 20 and selection 4; target at 18 is first pulled to 12, then to 8, giving window
     * 8 to 20 and selection 10.
     */
    private fun loadGridInfo(firstChannelId: String?) {
        var firstGridChannelIndex = channelsList.indexOfFirst { channel ->
            channel.id == firstChannelId
        }

        if (firstGridChannelIndex < 0) {
            firstGridChannelIndex = 0
        }

        // Near the end of the list the window start is pulled back so it can still hold eight
        // channels after it; with fewer than eight channels this goes negative and is clamped to 0
        // below.
        if (firstGridChannelIndex > channelsList.size - 8) {
            firstGridChannelIndex = channelsList.size - 8
        }

        // Four channels above the target are kept visible above it when the list allows.
        firstGridChannelIndex -= 4

        if (firstGridChannelIndex < 0) {
            firstGridChannelIndex = 0
        }

        val numberOfChannelsToShow = 9 * 2 - 2

        var lastGridChannelIndex = firstGridChannelIndex + numberOfChannelsToShow

        // The end is capped, so a short list yields a shorter window rather than an error.
        if (lastGridChannelIndex > channelsList.size) lastGridChannelIndex = channelsList.size

        val subChannelsList = channelsList.subList(firstGridChannelIndex, lastGridChannelIndex)

        var selectedIndex = subChannelsList.indexOfFirst { channelItem ->
            channelItem.id == firstChannelId
        }

        // An unknown or null channel id selects the window's first row.
        if (selectedIndex < 0) {
            selectedIndex = 0
        }

        currentFocusPosition = selectedIndex
        currentChannelIndex = selectedIndex

        // The safe call skips the header when the view is already gone.
        timeRecyclerView?.run {
            initTimeAdapter()
        }
        initChannelsAdapter(subChannelsList, selectedIndex)
        initEpgAdapter(subChannelsList, selectedIndex)

    }

    /**
     * Each tick posts UpdateEpgCurrentStatusEvent, moves the hour line, refreshes the selected
     * programme's thumbnail and schedules itself again 60 s later; only onStop's
     * removeCallbacksAndMessages ends the chain.
     */
    private fun triggerTimeHandler(intervalFromStartOfNextMinute: Long) {

        timeHandler.postDelayed({

            EventBus.getDefault().post(UpdateEpgCurrentStatusEvent())

            updateHourLine()

            context?.let {
                val selectedEpg = getSelectedEpg()
                // Lock state and access are looked up in the full channel list by the selected
                // programme's channel id; a channel that isn't found counts as unlocked with
                // access 0.
                val isLocked = channelsList.find { channelItem ->
                    channelItem.id == selectedEpg?.chan_id
                }?.isLocked() ?: false

                val access = channelsList.find { channelItem ->
                    channelItem.id == selectedEpg?.chan_id
                }?.access ?: 0

                if (selectedEpg != null) {
                    liveUpdateEpgInfo(selectedEpg, it, isLocked, access)
                }
            }

            //post the handler every 1 minute
            triggerTimeHandler(60000)
        }, intervalFromStartOfNextMinute)
    }

    /**
     * Positions the current-time line at its distance from firstShownTimestamp and labels it with
     * the time, or hides line and label when now is left of the window.
     */
    private fun updateHourLine() {
        context?.let {
            val constraintSet = ConstraintSet()
            constraintSet.clone(epgFragmentParent)

            val currentTimestamp = ServerTimeHelper.getCurrentTime()

            // Now lies before the grid's left edge, for example after paging back a day, so both
            // views are hidden and nothing else is laid out.
            if (currentTimestamp < firstShownTimestamp) {
                constraintSet.setVisibility(R.id.hourLineView, View.GONE)
                constraintSet.setVisibility(R.id.currentHourTextView, View.GONE)
                epgFragmentParent.setConstraintSet(constraintSet)
                return
            } else {
                hourLineView.visibility = View.VISIBLE
                currentHourTextView.visibility = View.VISIBLE
            }

            // whole minutes times the pixel width of one minute
            fun millisToPixels(millis: Long): Int {
                val pixelsPerMinute = it.resources.getDimension(R.dimen.half_hour_width).toInt() / 30
                return (millis / 60000 * pixelsPerMinute).toInt()
            }

            val differencePixels = millisToPixels(currentTimestamp - firstShownTimestamp)

            // When the line is closer to the left edge than half the label's width, a label
            // centred on the line would reach past the grid's start, so it is pinned to the end of
            // timeLayout instead.
            if (differencePixels < it.resources.getDimension(R.dimen.current_hour_text_view_width) / 2) {
                constraintSet.connect(R.id.currentHourTextView, ConstraintSet.START, R.id.timeLayout, ConstraintSet.END)
                constraintSet.clear(R.id.currentHourTextView, ConstraintSet.END)
            } else {
                constraintSet.connect(R.id.currentHourTextView, ConstraintSet.START, R.id.hourLineView, ConstraintSet.START)
                constraintSet.connect(R.id.currentHourTextView, ConstraintSet.END, R.id.hourLineView, ConstraintSet.END)
            }

            constraintSet.setVisibility(R.id.hourLineView, View.VISIBLE)
            constraintSet.setVisibility(R.id.currentHourTextView, View.VISIBLE)

            constraintSet.setMargin(R.id.hourLineView, ConstraintSet.START, differencePixels)

            epgFragmentParent.setConstraintSet(constraintSet)
            currentHourTextView.text = TimeUtil.formatDateHHmm(currentTimestamp)
            hourLineView.requestLayout()
        }
    }

    /**
     * Handles keys from the channel list and always returns true, so it consumes every key.
     * Digits, centre and back keys act on release; navigation keys act on press, throttled to 150
     * ms for left and right and 70 ms for up and down.
     */
    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        when {
            event != null && event.action == KeyEvent.ACTION_UP -> {
                val keyCode: Int = event.keyCode
                if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        handleNumberEvent(event)
                    } else {
                        return false
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    handleCenterBtnClicked()
                } else if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_GUIDE
                        || keyCode == KeyEvent.KEYCODE_PROG_GREEN
                ) {
                    activity?.onBackPressed()
                }
            }
            event != null && event.action == KeyEvent.ACTION_DOWN -> {
                val keyCode: Int = event.keyCode

                when {
                    DPadKeyHelper.isLeftNavigationEvent(keyCode) -> {
                        if (!canPerformClick(150))
                            return true
                        handleLeftBtnClicked()
                        return true
                    }
                    DPadKeyHelper.isRightNavigationEvent(keyCode) -> {
                        if (!canPerformClick(150))
                            return true
                        handleRightBtnClicked()
                        return true
                    }
                    DPadKeyHelper.isUpNavigationEvent(keyCode) -> {
                        if (!canPerformClick(70))
                            return true
                        handleUpBtnClicked()
                        return true
                    }
                    DPadKeyHelper.isDownNavigationEvent(keyCode) -> {
                        if (!canPerformClick(70))
                            return true
                        handleDownBtnClicked()
                        return true
                    }
                    DPadKeyHelper.isPageDownNavigationEvent(keyCode) -> {
                        // A locked focused row doesn't page; otherwise the grid is shifted a day
                        // and the row's programme at the new focus time is selected.
                        if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked()) {
                            return true
                        }
                        scrollGridRight(DAY_MILLIS)
                        selectCurrentTimeEpg(currentChannelIndex)
                    }
                    DPadKeyHelper.isPageUpNavigationEvent(keyCode) -> {
                        if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked()) {
                            return true
                        }
                        scrollGridLeft(DAY_MILLIS, true)
                        selectCurrentTimeEpg(currentChannelIndex)
                    }
                }
            }
        }
        return true
    }

    /**
     * Each digit is shown in the number dialog and restarts the 3 s wait; when it runs out, the
     * number gathered in ToastUtil.selectedChannelNumber is taken as 1-based, so "12" opens
     * channelsList index 11. Numbers outside the list only dismiss the dialog.
     */
    private fun handleNumberEvent(event: KeyEvent?) {
        event?.let {
            val channelNumber = (it.keyCode - KeyEvent.KEYCODE_0).toString()

            context?.let { context ->
                ToastUtil.showRectangularDialogChangingText(channelNumber, context)
            }

            selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
            selectByNumberChannelMenuHandler.postDelayed(
                {
                    val selectedChannelIndex: Int = ToastUtil.selectedChannelNumber.toInt() - 1
                    if (channelsList.isNotEmpty() &&
                        selectedChannelIndex >= 0 &&
                        selectedChannelIndex < channelsList.size
                    ) {
                        goToChannel(selectedChannelIndex)
                    }
                    ToastUtil.dismissDialog()
                },
                3000
            )
        }
    }

    /**
     * Clears header, rows and channel rows first, since loadGridInfo and its adapter setup only
     * add to these lists.
     */
    private fun goToChannel(selectedChannelIndex: Int) {
        currentChannelId = channelsList[selectedChannelIndex].id
        timeRangeList.clear()
        epgGridInfoList.clear()
        channelsDataList.clear()
        loadGridInfo(currentChannelId)
    }

    override fun onStop() {
        super.onStop()
        // Stops pending selections, scroll events and the minute timer; onStart starts the timer
        // again.
        handler.removeCallbacksAndMessages(null)
        timeHandler.removeCallbacksAndMessages(null)
        channelsRecyclerView.setOnKeyListener(null)
    }

    /**
     * A channel number still being typed is dropped with the views it would rebuild, and so is its
     * dialog; the rows' holders leave the event bus.
     */
    override fun onDestroyView() {
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
        ToastUtil.dismissDialog()
        (epgRecyclerView.adapter as? EpgGridAdapter)?.unregisterHolders()
        super.onDestroyView()
    }

    /**
     * Opens the focused programme: a locked channel with access other than 0 first asks for its
     * password; otherwise a programme that hasn't started toggles a reminder, and one that has
     * started plays while its valid time has not passed.
     */
    private fun handleCenterBtnClicked() {
        if (epgGridInfoList.isEmpty() ||
            channelsList.isEmpty() ||
            currentChannelIndex >= epgGridInfoList.size
        ) {
            return
        }

        val currentEpgModel = epgGridInfoList[currentChannelIndex]

        val selectedChannel = channelsList.findLast {
            it.id == currentEpgModel.chanId
        }

        val isLocked = currentEpgModel.gridVisibleIsLocked

        // access 0 is what isPaid means here; populateEpgInfo shows the paid-channel screen for
        // the same value.
        val isPaid = currentEpgModel.access == 0

        // Nothing happens when the shared indices don't point at a programme.
        val currentEpg = getSelectedEpg() ?: return

        if (isLocked && !isPaid) {
            val dialog =
                ChannelPasswordDialogFragment.newInstance(selectedChannel)

            dialog.isCancelable = false

            dialog.setOnPasswordCheckListener(object :
                ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                override fun onPasswordCheck(isValidPassword: Boolean) {
                    if (isValidPassword) {
                        // After a correct password the thumbnail is no longer forced to the locked
                        // drawable, the channel is unlocked temporarily together with others
                        // sharing its PIN, and UnlockChannelEvent goes to the grid rows.
                        shouldUpdateThumbnailOfLockedChannel = true
                        ChannelController.temporaryUnlockChannelsWithSamePin(selectedChannel?.id)

                        populateEpgInfo(currentEpg)

                        selectedChannel?.let {
                            EventBus.getDefault()
                                .post(UnlockChannelEvent(it))
                        }
                    }
                }
            })

            dialog.show(fragmentManager, "")
        } else {
            val currentTime = ServerTimeHelper.getCurrentTimeInSeconds()

            // Programme start is in seconds, hence the seconds variant of the server time.
            if (currentEpg.start > currentTime) {
                activity?.let { activity ->
                    ReminderHelper.handleReminderClick(
                        currentEpg,
                        activity,
                        {
                            // Each callback updates the EPG object in the row and posts
                            // UpdateEpgReminder so the rows can redraw it.
                            currentEpg.hasReminder = !currentEpg.hasReminder
                            EventBus.getDefault().post(UpdateEpgReminder(currentEpg))
                        },
                        {
                            currentEpg.hasReminder = false
                            EventBus.getDefault().post(UpdateEpgReminder(currentEpg))
                        }
                    )
                }
            } else if (currentEpg.valid >= currentTime) {
                context?.let {
                    playEpg(it, currentEpg.chan_id, currentEpg.start)
                }
            }
        }
    }

    /**
     * Moves focus one row down. The move is dropped when focus is already on the last channel row
     * or the next programme row isn't loaded yet; when focus reaches the bottom of the visible
     * rows, both lists scroll and up to four more channels are appended.
     */
    private fun handleDownBtnClicked() {

        shouldUpdateThumbnailOfLockedChannel = false

        val lastCompletelyVisibleItemPosition =
            (epgRecyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()

        // Index of the last channel row; this counts channel rows, which can run ahead of
        // programme rows still being loaded.
        val recyclerViewDataSize = channelsDataList.size - 1

        if (currentFocusPosition >= recyclerViewDataSize) {
            return
        }

        // Selects the new row's programme at the focus time before the index moves; false means
        // that row isn't in epgGridInfoList yet.
        if (!selectCurrentTimeEpg(currentChannelIndex + 1)) {
            return
        }

        currentChannelIndex++

        if (currentFocusPosition >= lastCompletelyVisibleItemPosition - 1) {
            handleBackVisibility(false)
        }

        if (currentFocusPosition >= lastCompletelyVisibleItemPosition
                && lastCompletelyVisibleItemPosition < recyclerViewDataSize) {

            channelsRecyclerView.scrollToPosition(
                currentChannelIndex
            )

            epgRecyclerView.scrollToPosition(
                currentChannelIndex
            )

            val currentLastChannelNumber = channelsDataList.last().channelNumber

            // The next channels are found through the channel number of the last loaded channel
            // row. Example: if that channel is at index 19 of 30, channels 20 to 23 are fetched.
            var lastVisibleChannelIndex: Int = channelsList.indexOfFirst { channelItem ->
                channelItem.channelNumber == currentLastChannelNumber
            }

            lastVisibleChannelIndex++

            if (lastVisibleChannelIndex < channelsList.size) {
                val numberOfChannelsToLoad = 4

                var lastChannelIndex = lastVisibleChannelIndex + numberOfChannelsToLoad

                if (lastChannelIndex > channelsList.size) {
                    lastChannelIndex = channelsList.size
                }
                val subChannelsList = channelsList.subList(lastVisibleChannelIndex, lastChannelIndex)

                getDbEpgs(epgRecyclerView.adapter, subChannelsList)


                // Channel rows appear at once, while their programme rows arrive when
                // GetDbEpgsTask finishes.
                subChannelsList.forEach {
                    channelsDataList.add(
                        ChannelGridModel(
                            it.channelNumber, it
                        )
                    )
                    channelsRecyclerView.adapter?.notifyItemInserted(channelsDataList.size - 1)
                }
            }
        }
        currentFocusPosition++
    }

    /**
     * Moves focus one row up. At focus position 2 with earlier channels available it first
     * preloads channels above the grid; at the top it does nothing; otherwise it selects the row
     * above and scrolls both lists when focus reaches the first visible row.
     */
    private fun handleUpBtnClicked() {
        val firstCompletelyVisibleItemPosition =
            (epgRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

        shouldUpdateThumbnailOfLockedChannel = false

        // channelsList position of the grid's first row is where the preload stops.
        if (currentFocusPosition == 2 && hasPreviousChannels()) {
            val channelPosition = channelsList.indexOfFirst {
                it.id == epgGridInfoList[0].chanId
            }

            preloadChannels(channelPosition)
        }

        if (currentChannelIndex == 0 ||
                (firstCompletelyVisibleItemPosition == 0 && currentFocusPosition == 0)) {
            return
        }

        if (!selectCurrentTimeEpg(currentChannelIndex - 1)) {
            return
        }

        currentChannelIndex--

        if (currentFocusPosition < (epgRecyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() + 1) {
            handleBackVisibility(true)
        }

        if (currentFocusPosition <= firstCompletelyVisibleItemPosition &&
                (epgRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
            val totalItemCount: Int = (channelsRecyclerView.layoutManager as LinearLayoutManager).itemCount
            val currentLastItemNumber = epgRecyclerView.layoutManager!!.itemCount

            // Channel rows can outnumber programme rows while loads are pending, and the channel
            // list is scrolled by that difference more. Example: 20 channel rows and 16 programme
            // rows add 4 to the target position.
            val currentPositionInverted: Int = totalItemCount - currentLastItemNumber

            (channelsRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                currentChannelIndex + currentPositionInverted,
                0
            )

            epgRecyclerView.layoutManager?.scrollToPosition(
                currentChannelIndex
            )

        }
        currentFocusPosition--
    }

    /**
     * True when the grid's first row isn't the first channel, so there is something to load above.
     */
    private fun hasPreviousChannels(): Boolean {
        return if (channelsList.isNotEmpty() && epgGridInfoList.isNotEmpty())
            channelsList[0].id != epgGridInfoList[0].chanId
        else false
    }


    /**
     * Loads the channels just before the given channelsList position; rows are inserted at the top
     * only once their programmes are loaded. Example: position 10 gives start 6, channels 6 to 9,
     * fetched in the order 9, 8, 7, 6.
     */
    private fun preloadChannels(currentChannelIndex: Int) {

        val numberOfChannelsToLoad = 5

        // The sublist end is exclusive, so this takes four channels; near the top the start is
        // clamped to 0 and takes fewer.
        var lastChannelIndex = currentChannelIndex - numberOfChannelsToLoad + 1

        if (lastChannelIndex < 0) {
            lastChannelIndex = 0
        }

        // Reversed, so inserting each channel at the top keeps the channel order
        val subChannelsList = channelsList.subList(lastChannelIndex, currentChannelIndex).asReversed()

        getDbEpgs(
            epgRecyclerView.adapter,
            subChannelsList,
            true
        ) {
            subChannelsList.forEach {
                val channelGridModel = ChannelGridModel(
                    it.channelNumber, it
                )
                channelsDataList.add(0, channelGridModel)
                channelsRecyclerView.adapter?.notifyItemInserted(0)
            }
        }

    }

    /**
     * Selects, in the given row, the first programme still running at or after
     * currentFocusTimestamp. Example: with focus 20:00 and programmes ending 19:30 and 20:15,
     * index 1 is chosen. Returns false only when the row isn't loaded; an empty row returns true
     * and keeps the selection as it was.
     */
    private fun selectCurrentTimeEpg(currentChannelIndex: Int): Boolean {
        if (currentChannelIndex < epgGridInfoList.size && epgGridInfoList.isNotEmpty()) {
            val epgGridModel = epgGridInfoList[currentChannelIndex]
            if (epgGridModel.epgItem.isEmpty()) {
                return true
            }

            // stop is seconds, so it is scaled to compare with the millisecond focus time.
            var currentEpgIndex = epgGridModel.epgItem.indexOfFirst { epg ->
                epg.stop * 1000 >= currentFocusTimestamp
            }

            // If every programme ends before the focus time, the row's first programme is taken.
            if (currentEpgIndex < 0) {
                currentEpgIndex = 0
            }

            val epgToSelect = epgGridModel.epgItem[currentEpgIndex]

            this.currentEpgIndex = currentEpgIndex
            currentEpgStartTime = epgToSelect.start

            currentEpgStartTime?.let {
                // The selection is posted 50 ms later through handler, so onStop can still cancel
                // it.
                handler.postDelayed(
                    {
                        selectEpg(epgToSelect)
                    },
                    50
                )
            }

            return true
        } else {
            return false
        }
    }

    /**
     * Decides between moving the selection and scrolling the window, with a target of focus plus
     * 30 min. Example with focus 20:00 and target 20:30: if the current programme ends at 21:00
     * only the grid scrolls; if it ends at 20:10 and the next ends by 20:25, only the selection
     * moves; if the next ends at 20:50, both happen.
     */
    private fun handleRightBtnClicked() {
        if (epgGridInfoList.isEmpty() ||
            currentChannelIndex >= epgGridInfoList.size ||
            epgGridInfoList[currentChannelIndex].epgItem.isEmpty()) {
            return
        }

        val epgRowItems = epgGridInfoList[currentChannelIndex].epgItem

        // The shared index is clamped into this row's bounds before use.
        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }

        if (currentEpgIndex >= epgRowItems.size) {
            currentEpgIndex = epgRowItems.size - 1
        }

        val currentEpg = epgRowItems[currentEpgIndex]
        val nextSelectedEpg =
            if (currentEpgIndex + 1 >= epgRowItems.size) {
                currentEpg
            } else {
                epgRowItems[currentEpgIndex + 1]
            }

        val currentTime = currentFocusTimestamp + HALF_HOUR_MILLIS

        // A generated filler next in the row marks the end of the data, so the key does nothing.
        if (nextSelectedEpg.isGenerated) {
            return
        }

        when {
            currentEpg.stop *  1000 >= currentTime -> scrollGridRight(HALF_HOUR_MILLIS)
            nextSelectedEpg.stop * 1000 <= currentTime ->  moveFocusRight(nextSelectedEpg)
            else -> {
                scrollGridRight(HALF_HOUR_MILLIS)
                moveFocusRight(nextSelectedEpg)
            }
        }
    }

    /**
     * Selects the programme, then keeps the start time and index in step with it.
     */
    private fun moveFocusRight(nextSelectedEpg: EPG) {
        selectEpg(nextSelectedEpg)
        currentEpgStartTime = nextSelectedEpg.start
        currentEpgIndex++
    }

    /**
     * Mirror of moveFocusRight; the index is kept from going below 0.
     */
    private fun moveFocusLeft(previousSelectedEpg: EPG) {
        selectEpg(previousSelectedEpg)
        currentEpgStartTime = previousSelectedEpg.start
        currentEpgIndex--
        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }
    }

    /**
     * Shifts the window right by a validated number of half hours: both timestamps and every row's
     * startTime move together, the header scrolls by half_hour_width per half hour, and the rows
     * learn of it through HorizontalScrollEvent. Example: a full day is 48 half hours, which at
     * 300 px is 14400 px.
     */
    private fun scrollGridRight(scrollCandidate: Long) {
        if (epgGridInfoList.isEmpty()) return

        val scroll = validateScrollRight(scrollCandidate)

        // Covers the zero or negative value validateScrollRight returns at the end of the data.
        if (scroll < HALF_HOUR_MILLIS) return

        // Any remainder under half an hour is dropped from the pixel amount, while the timestamps
        // still move by the whole scroll.
        val numberOfHalfHoursScrolled = (scroll / HALF_HOUR_MILLIS).toInt()

        currentFocusTimestamp = currentFocusTimestamp + scroll
        firstShownTimestamp = firstShownTimestamp + scroll

        epgGridInfoList.forEach {
            it.startTime += scroll
        }

        updateHourLine()

        context?.let {
            val scrollValue = it.resources.getDimension(R.dimen.half_hour_width).toInt() * numberOfHalfHoursScrolled
            timeRecyclerView.scrollBy(scrollValue, 0)
            // More than one half hour marks a page scroll rather than a single step.
            val scrollDataByDate = numberOfHalfHoursScrolled > 1
            EventBus.getDefault().post(HorizontalScrollEvent(scrollValue, firstShownTimestamp, scrollDataByDate))
        }

    }

    /**
     * Left-hand counterpart of handleRightBtnClicked with a target of focus minus 30 min: scroll
     * only if the current programme starts before the target, move only if the previous one starts
     * after it, otherwise both.
     */
    private fun handleLeftBtnClicked() {
        if (currentChannelIndex >= epgGridInfoList.size) {
            return
        }

        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }

        if (epgGridInfoList.isEmpty() ||
                epgGridInfoList[currentChannelIndex].epgItem.isEmpty()) {
            return
        }

        // Clamps the shared index into this row before reading the programme.
        if (currentEpgIndex >= epgGridInfoList[currentChannelIndex].epgItem.size) {
            currentEpgIndex = epgGridInfoList[currentChannelIndex].epgItem.size -1
        }

        val currentEpg = epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
        val nextSelectedEpg =
            if (currentEpgIndex == 0)
                currentEpg
            else {
                epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex - 1]
            }

        val currentTime = currentFocusTimestamp - HALF_HOUR_MILLIS

        if (nextSelectedEpg.isGenerated) {
            return
        }

        when {
            currentEpg.start * 1000 < currentTime -> scrollGridLeft(HALF_HOUR_MILLIS)
            nextSelectedEpg.start * 1000 > currentTime -> moveFocusLeft(nextSelectedEpg)
            else -> {
                scrollGridLeft(HALF_HOUR_MILLIS)
                moveFocusLeft(nextSelectedEpg)
            }
        }
    }

    /**
     * Same shift as scrollGridRight, leftwards. A page scroll's event is posted 50 ms later
     * through handler, while a single step is posted without delay; both go through handler.
     */
    private fun scrollGridLeft(scrollCandidate: Long, longScrollCandidate: Boolean = false) {
        if (epgGridInfoList.isEmpty()) return

        val scroll = validateScrollLeft(scrollCandidate, longScrollCandidate)

        if (scroll < HALF_HOUR_MILLIS) return

        val numberOfHalfHoursScrolled = (scroll / HALF_HOUR_MILLIS).toInt()

        currentFocusTimestamp = currentFocusTimestamp - scroll
        firstShownTimestamp = firstShownTimestamp - scroll

        epgGridInfoList.forEach {
            it.startTime -= scroll
        }

        updateHourLine()

        context?.let {
            val scrollValue = it.resources.getDimension(R.dimen.half_hour_width).toInt() * numberOfHalfHoursScrolled
            timeRecyclerView.scrollBy(-scrollValue, 0)

            val scrollDataByDate = numberOfHalfHoursScrolled > 1

            val delay = when {
                scrollDataByDate -> 50L
                else -> 0L
            }
            handler.postDelayed(
                {
                    EventBus.getDefault().post(HorizontalScrollEvent(-scrollValue, firstShownTimestamp, scrollDataByDate))

                }, delay)
        }
    }

    /**
     * Limits a left scroll so the window stops near the focused row's first real programme, or
     * near now if the row has none. Example: left edge 12:00 and first real start 10:00 with a day
     * scroll give (12:00 − 10:00) / 30 min = 4, so 2 h; with a first start of 11:45 the factor is
     * 0, raised to 1, so 30 min.
     */
    private fun validateScrollLeft(scroll: Long, isLongScroll: Boolean): Long {
        val scrolledDate: Long = firstShownTimestamp - scroll
        val firstEpg = epgGridInfoList[currentChannelIndex].epgItem.find {
            !it.isGenerated
        }
        val generatedTimeStampToValidateFor = firstEpg?.start ?: ServerTimeHelper.getCurrentTimeInSeconds()

        if (generatedTimeStampToValidateFor * 1000 > scrolledDate) {
            var correctedScrollFactor = ( firstShownTimestamp - generatedTimeStampToValidateFor * 1000) / HALF_HOUR_MILLIS

            if (correctedScrollFactor <= 0) {
                correctedScrollFactor = 1
            }

            // A first programme starting after focus minus 30 min leaves nothing to scroll to, so
            // the correction becomes 0.
            if (generatedTimeStampToValidateFor * 1000 > currentFocusTimestamp - HALF_HOUR_MILLIS) {
                correctedScrollFactor = 0
            }

            val corrected = correctedScrollFactor * HALF_HOUR_MILLIS
            // A page scroll of less than an hour turns into 0, and scrollGridLeft then ignores it.
            return if (isLongScroll && corrected < 2 * HALF_HOUR_MILLIS) 0 else corrected
        }
        return scroll
    }

    private fun validateScrollRight(scroll: Long): Long {
        val scrolledDate: Long = firstShownTimestamp + scroll

        val epgItems = epgGridInfoList[currentChannelIndex].epgItem
        val lastEpg = epgItems.findLast {
            !it.isGenerated
        }
        // A row with only generated fillers is limited by the current server time in seconds
        // instead.
        val generatedEpgValidTo = lastEpg?.stop ?: ServerTimeHelper.getCurrentTimeInSeconds()
        val generatedEpgValidFrom = lastEpg?.start ?: ServerTimeHelper.getCurrentTimeInSeconds()

        if (generatedEpgValidTo * 1000 < scrolledDate) {
            // Example: firstShownTimestamp 12:00 and the last real programme 15:00–16:00 with a
            // day scroll give (15:00 − 13:30) / 30 min = 3, so a 90 min scroll. Integer division
            // truncates toward zero, and the result can be zero or negative; scrollGridRight then
            // does not scroll.
            val validated = (generatedEpgValidFrom * 1000 - (firstShownTimestamp + 3 * HALF_HOUR_MILLIS)) / HALF_HOUR_MILLIS
            return validated * HALF_HOUR_MILLIS
        }
        return scroll
    }

    /**
     * Appends channel rows for the window and jumps the channel list so the selected row is at the
     * top; goToChannel clears the list beforehand.
     */
    private fun initChannelsAdapter(channelsList: List<ChannelItem>, position: Int) {
        channelsDataList.addAll(
            channelsList.map {
                ChannelGridModel(it.channelNumber, it)
            }
        )

        channelsRecyclerView.adapter = ChannelsGridAdapter(channelsDataList)
        (channelsRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    /**
     * Builds the programme adapter over the shared epgGridInfoList, then loads its rows and
     * scrolls to the selected row once loading is done.
     */
    private fun initEpgAdapter(channelsList: List<ChannelItem>, position: Int) {
        // The rows of a grid rebuilt around another channel leave the event bus with their adapter.
        (epgRecyclerView.adapter as? EpgGridAdapter)?.unregisterHolders()
        epgRecyclerView.adapter = EpgGridAdapter(epgGridInfoList)

        getDbEpgs(
            epgRecyclerView.adapter,
            channelsList
        ) {
            epgRecyclerView.scrollToPosition(position)
        }
    }

    /**
     * Fetches programmes for the given channels with GetDbEpgsTask, which gets this fragment, the
     * adapter to notify and the callback to run when it finishes; loadInTheBeginning is true only
     * for rows added at the top.
     */
    private fun getDbEpgs(
        adapter: RecyclerView.Adapter<*>?,
        channelsList: List<ChannelItem>,
        loadInTheBeginning: Boolean = false,
        onLoadFinished: (() -> Unit)? = null) {

        GetDbEpgsTask(this, channelsList, loadInTheBeginning, adapter, onLoadFinished).execute()
    }

    /**
     * Adds a generated "no program" filler one hour long before the first programme and one after
     * the last, both using the first programme's channel name and id.
     */
    fun addGeneratedEpgs(firstEpg: EPG, list: MutableList<EPG>, lastEpg: EPG) {
        EPG(
            firstEpg.start, "", getString(R.string.no_program_string), firstEpg.start - 3600L, firstEpg.chan_name, firstEpg.chan_id, null, null
        ).also {
            it.isGenerated = true
            list.add(0, it)
        }

        EPG(
            lastEpg.stop + 3600L, "", getString(R.string.no_program_string), lastEpg.stop, firstEpg.chan_name, firstEpg.chan_id, null, null
        ).also {
            it.isGenerated = true
            list.add(it)
        }
    }

    /**
     * Extends the header so it covers the given span, which is in seconds while TimeRange holds
     * milliseconds. Example: first slot 12:00 and first programme 10:15 give (6300 / 1800) + 1 =
     * 4, and the inclusive loop adds 5 slots, from 11:30 back to 09:30.
     */
    fun ensureTimeRanges(firstEpgStartTime: Long, lastEpgEndTime: Long) {
        if (timeRangeList.isEmpty()) {
            return
        }

        val firstTimeRangeStartTime: Long = timeRangeList.first().startTime / 1000
        val lastTimeRangeStartTime: Long = timeRangeList.last().startTime / 1000

        val cal: Calendar = Calendar.getInstance()

        if (firstEpgStartTime < firstTimeRangeStartTime) {
            cal.timeInMillis = firstTimeRangeStartTime * 1000
            cal.add(Calendar.MINUTE, -30)

            val difference: Long = (firstTimeRangeStartTime - firstEpgStartTime) / 1800 + 1

            for (i in 0..difference) {
                timeRangeList.add(0, TimeRange(cal.timeInMillis))
                cal.add(Calendar.MINUTE, -30)
            }

            // Prepending shifts every slot, so the header is scrolled back to the last slot
            // starting at or before firstShownTimestamp to keep the view in place.
            timeRecyclerView.adapter?.notifyItemRangeInserted(0, difference.toInt() + 1)
            (timeRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(timeRangeList.indexOfLast { it.startTime <= firstShownTimestamp }, 0)
        }

        // Example: last slot 14:00 and last end 16:10 give (7800 / 1800) + 1 = 5, and six slots
        // from 14:30 to 17:00 are appended.
        if (lastEpgEndTime > lastTimeRangeStartTime + 1800) {
            cal.timeInMillis = lastTimeRangeStartTime * 1000
            cal.add(Calendar.MINUTE, 30)

            val difference: Long = (lastEpgEndTime - lastTimeRangeStartTime) / 1800 + 1
            val previousLastIndex: Int = timeRangeList.size - 1

            for (i in 0..difference) {
                timeRangeList.add(TimeRange(cal.timeInMillis))
                cal.add(Calendar.MINUTE, 30)
            }

            timeRecyclerView.adapter?.notifyItemRangeInserted(previousLastIndex + 1, difference.toInt() + 1)
        }
    }

    /**
     * Pads every non-empty row to the same first start and last end, so all rows span the same
     * time.
     */
    fun ensureEqualTimeRange(epgInfo: ArrayList<EpgModel>, firstEpgStartTime: Long, lastEpgEndTime: Long) {
        epgInfo.map {
            it.epgItem
        }.filter {
            it.isNotEmpty()
        }.forEach {
            addMissingTimeRange(it, firstEpgStartTime, lastEpgEndTime)
        }
    }

    /**
     * Widens a row to the given span in seconds: a generated filler at that edge is stretched, and
     * a real programme gets a new filler in front of it or after it.
     */
    fun addMissingTimeRange(epgs: MutableList<EPG>, firstEpgStartTime: Long, lastEpgEndTime: Long) {
        if (epgs.isEmpty()) {
            return
        }

        val firstEpg = epgs.first()
        val lastEpg = epgs.last()

        when {
            firstEpg.start > firstEpgStartTime -> {
                if (firstEpg.isGenerated) {
                    firstEpg.start = firstEpgStartTime
                } else {
                    EPG(
                        firstEpg.start,
                        "",
                        getString(R.string.no_program_string),
                        firstEpgStartTime,
                        firstEpg.chan_name,
                        firstEpg.chan_id,
                        null,
                        null
                    ).also {
                        it.isGenerated = true
                        epgs.add(0, it)
                    }
                }
            }
        }

        when {
            lastEpg.stop < lastEpgEndTime -> {
                if (lastEpg.isGenerated) {
                    lastEpg.stop = lastEpgEndTime
                } else {
                    EPG(
                        lastEpgEndTime,
                        "",
                        getString(R.string.no_program_string),
                        lastEpg.stop,
                        lastEpg.chan_name,
                        lastEpg.chan_id,
                        null,
                        null
                    ).also {
                        it.isGenerated = true
                        epgs.add(it)
                    }
                }
            }
        }
    }

    /**
     * Starts the header with five slots 30 min apart from firstShownTimestamp, for example 19:30
     * to 21:30.
     */
    private fun initTimeAdapter() {
        val cal: Calendar = Calendar.getInstance()
        cal.timeInMillis = firstShownTimestamp

        timeRangeList.add(TimeRange(cal.timeInMillis))

        cal.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(cal.timeInMillis))
        cal.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(cal.timeInMillis))
        cal.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(cal.timeInMillis))
        cal.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(cal.timeInMillis))

        timeRecyclerView.adapter = TimeAdapter(timeRangeList)
    }

    /**
     * Chooses the focus time: the given programme's start if it isn't on air by the device clock,
     * otherwise the server time already in currentFocusTimestamp. It is then rounded down to a
     * half hour, and the left edge is put one hour earlier. Example: 20:47 gives focus 20:30 and
     * left edge 19:30.
     */
    private fun initTime() {
        val cal = Calendar.getInstance()

        if (currentEpgStartTime != null && currentEpgEndTime != null) {
            val now = System.currentTimeMillis() / 1000

            // check for currentEpgStartTime and currentEpgEndTime to be defined above
            if (!(currentEpgStartTime!! < now && currentEpgEndTime!! > now)) {
                currentFocusTimestamp = currentEpgStartTime!! * 1000
            }
        }

        cal.timeInMillis = currentFocusTimestamp
        roundCalendarMinutes(cal)

        currentFocusTimestamp = cal.timeInMillis
        cal.add(Calendar.HOUR_OF_DAY, -1)
        firstShownTimestamp = cal.timeInMillis
    }

    /**
     * Only whole minutes are removed, so 20:47:12 becomes 20:30:12; seconds and milliseconds
     * remain.
     */
    private fun roundCalendarMinutes(calendar: Calendar) {
        calendar.add(Calendar.MINUTE, -(calendar[Calendar.MINUTE] % 30))
    }

    /**
     * Fills the info panel. Locked channels, and then channels with access 0, show only a title
     * and a placeholder image with other fields blanked; for all others it shows title, season,
     * categories, rating, actors, summary and start–end times.
     */
    private fun populateEpgInfo(currentEpg: EPG) {
        context?.let {

            val isLocked = channelsList.find {
                it.id == currentEpg.chan_id
            }?.isLocked() ?: false

            val access = channelsList.find {
                it.id == currentEpg.chan_id
            }?.access ?: 0

            val cal = Calendar.getInstance()
            cal.timeInMillis = currentEpg.start * 1000

            val currentDayDate = TimeUtil.getDayOfWeek(it, currentEpg.start * 1000) + " " + TimeUtil.formatDateddMMyy(currentEpg.start * 1000)
            currentEpgDateTextView.text = currentDayDate

            liveUpdateEpgInfo(currentEpg, it, isLocked, access)

            // The paid-plan prompt depends only on access, so it also shows on a locked channel
            // with access 0.
            choose_paid_plan.visibility = if (access == 0) View.VISIBLE else View.GONE

            if (isLocked) {
                epgTitleTextView.text = getString(R.string.locked_channel)
                prepareFieldsLockedPaidChannel()
                return
            } else if (access == 0) {
                epgTitleTextView.text = getString(R.string.paid_channel)
                prepareFieldsLockedPaidChannel()
                return
            }

            val currentEpgStartTime = TimeUtil.formatDateHHmm(currentEpg.start * 1000)

            EPGInfoUtil.setTextOrMakeInvisible(currentEpg.originalTitle, originalTitle)
            EPGInfoUtil.setTextOrMakeInvisible(currentEpg.title, epgTitleTextView)

            val seasonNumber = EPGInfoUtil.getSeasonText(it, currentEpg.numeration, currentEpg.vendorsubtitle)
            EPGInfoUtil.setTextOrHide(seasonNumber, season)

            val categories = EPGInfoUtil.getCategoriesText(currentEpg)
            EPGInfoUtil.setTextOrHide(categories, this.categories)

            val rating = currentEpg.rating?.overall

            rating.let{
                // A missing or zero rating hides the view; otherwise it reads like " 8/10".
                if (it != null && it > 0) {
                    this.rating.text = " " + it + "/10"
                    this.rating.visibility = View.VISIBLE
                } else {
                    this.rating.visibility = View.GONE
                }
            }

            val actors = EPGInfoUtil.getActorsText(it, currentEpg)
            EPGInfoUtil.setTextOrHide(actors, this.actors)

            // The row count is worked out from what the text views now hold, so it has to come
            // after they are set.
            val isOriginalTitleEmpty = originalTitle.text.isEmpty()
            val epgTitleText = epgTitleTextView.text.toString()
            val isSeasonEmpty = season.text.isEmpty()
            val isCategoriesEmpty = this.categories.text.isEmpty() && this.rating.text.isEmpty()
            val actorsText = this.actors.text.toString()

            changeDescriptionRowsNumber(
                    isOriginalTitleEmpty,
                    epgTitleText,
                    isSeasonEmpty,
                    isCategoriesEmpty,
                    actorsText,
                    epgDescriptionTextView
            )

            EPGInfoUtil.setTextOrHide(currentEpg.shortSummary, epgDescriptionTextView)

            val formattedDuration = TimeUtil.formatDateHHmm(currentEpg.stop * 1000)

            val formatString = it.getString(R.string.duration_format)
            val epgDurationTextString = String.format(formatString, currentEpgStartTime, formattedDuration)

            epgPeriodTextView.text = epgDurationTextString
        }
    }

    /**
     * Sets how many lines the summary may take. It is 5 when any field is empty, except when
     * exactly one is empty while the title is over 33 and the actors over 67 characters; with
     * nothing empty it is 5 only if the title is at most 33 and the actors at most 67 characters,
     * and otherwise 4.
     */
    private fun changeDescriptionRowsNumber(isOriginalTitleEmpty: Boolean?, epgTitleText: String, isSeasonEmpty: Boolean?, isCategoriesEmpty: Boolean, actors: String, epgDescriptionTextView: TextView?) {

        val lastSeveralBooleansArray = ArrayList<Boolean>()
        lastSeveralBooleansArray.add(isCategoriesEmpty)
        lastSeveralBooleansArray.add(epgTitleText.isEmpty())
        lastSeveralBooleansArray.add(isOriginalTitleEmpty == true)
        lastSeveralBooleansArray.add(isSeasonEmpty == true)
        lastSeveralBooleansArray.add(actors.isEmpty())

        val trueBooleans:List<Boolean> = lastSeveralBooleansArray.filter { value -> value == true }

        var maxLinesValue = 4
        if (trueBooleans.isNotEmpty() || epgTitleText.length <= 33 && actors.length <= 67) {
            if (trueBooleans.isEmpty() && epgTitleText.length > 33 && actors.length > 67) {
                maxLinesValue = 3
            } else if (trueBooleans.size != 1 || epgTitleText.length <= 33 || actors.length <= 67) {
                maxLinesValue = 5
            }
        }

        epgDescriptionTextView?.maxLines = maxLinesValue
    }

    /**
     * Blanks the details so a previously selected programme doesn't show through on a locked or
     * paid screen.
     */
    private fun prepareFieldsLockedPaidChannel() {
        epgPeriodTextView.text = ""
        epgDescriptionTextView.text = ""
        originalTitle.text = ""
        season.text = ""
        categories.text = ""
        actors.text = ""
        rating.visibility = View.GONE
    }

    /**
     * Sets the thumbnail: a locked channel gets the locked drawable unless unlocked by password
     * just now, access 0 gets the paid drawable, and any other channel gets its cover. A colour
     * filter computed from the programme is applied first in every case.
     */
    private fun liveUpdateEpgInfo(currentEpg: EPG, context: Context, isLocked: Boolean, access: Int) {
        tumbnailImageView?.run{
            this.colorFilter = EPGInfoUtil.getColorMatrixColorFilter(currentEpg)
        }

        when {
            isLocked -> {
                if (!shouldUpdateThumbnailOfLockedChannel) {
                    tumbnailImageView.setImageDrawable(context.getDrawable(R.drawable.locked_channel))
                }
            }
            access == 0 -> {
                tumbnailImageView.setImageDrawable(context.getDrawable(R.drawable.paid_channel))
            }
            else -> {
                EPGInfoUtil.loadCover(
                    context,
                    currentEpg,
                    currentEpg.cover,
                    tumbnailImageView
                )
            }
        }
    }

    /**
     * Tells the rows which programme is selected, along with whether the grid is expanded, then
     * shows its details; a null channel id is sent as an empty string.
     */
    fun selectEpg(currentEpg: EPG) {

        EventBus.getDefault()
                .post(
                    EpgSelectedEvent(
                        currentEpg.chan_id ?: "",
                        currentEpg.start,
                        isExpanded
                    )
                )

        populateEpgInfo(currentEpg)
    }

    private fun getSelectedEpg(): EPG? {
        // Null when either shared index lies outside the loaded rows.
        return if (epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size && currentEpgIndex < epgGridInfoList[currentChannelIndex].epgItem.size) {
            epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
        } else {
            null
        }
    }

    /**
     * Slides the back image and text down by four times the image height to hide them, or back to
     * 0 to show them; already at the target, it starts no animation.
     */
    private fun handleBackVisibility(visible: Boolean) {
        val translation = if (visible) {
            0f
        } else {
            4 * backImage.height.toFloat()
        }
        if (translation == backImage.translationY) {
            return
        }

        val animatorSet = AnimatorSet()

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(backImage, "translationY", translation),
                ObjectAnimator.ofFloat(backText, "translationY", translation)
        )

        animatorSet.duration = 100
        animatorSet.start()
    }

    inner class MainFragmentAdapter(fragment: EpgGridFragment)
        : BrowseSupportFragment.MainFragmentAdapter<EpgGridFragment>(fragment) {

        override fun onTransitionStart() {
            mInTransition = true
        }

        override fun onTransitionEnd() {
            mInTransition = false

            // When a browse transition ends, the current programme is selected again, provided
            // both indices still point into loaded rows.
            if (epgGridInfoList.size > currentChannelIndex &&
                    epgGridInfoList[currentChannelIndex].epgItem.size > currentEpgIndex) {
                selectEpg(epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex])
            }
        }

        override fun setExpand(expand: Boolean) {
            super.setExpand(expand)
            // Stored so later EpgSelectedEvents carry the current state.
            isExpanded = expand
        }

    }

    /**
     * Accepts a key only outside a transition and at least restrictInterval ms after the last
     * accepted one. Example with 70 ms: presses 50 ms apart drop the second; a dropped press
     * doesn't move lastClickTime, so the next one 30 ms later passes.
     */
    private fun canPerformClick(restrictInterval: Long): Boolean {
        if (mInTransition) {
            return false
        }
        if (SystemClock.elapsedRealtime() - lastClickTime < restrictInterval) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }
}
