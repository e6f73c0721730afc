/*
 * Renders one programme cell of the EPG grid. Its width is proportional to the programme's
 * duration, its colours show past, current, future and focus state, and its title and time labels
 * slide right as the grid scrolls past the programme start. onBind stores the EPG and applies all
 * of this, using the last selection and scroll time cached in focusedEpg and startTime. The
 * EventBus handlers update those caches and the same view state afterwards, on the main thread.
 * Programme start and stop are in seconds while scroll times are in milliseconds, so conversions
 * by 1000 and 60000 appear throughout.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.epggrid.UpdateEpgCurrentStatusEvent
import com.brivofen.android.ottplayer.epggrid.UpdateEpgReminder
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.TimeUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registers with the default EventBus on creation, so each holder receives selection, scroll, tick
 * and reminder events even before its first bind, until its adapter's unregisterHolders.
 */
class SingleEpgViewHolder(val view: View) : BaseViewHolder<SingleEpgModel>(view) {

    /**
     * Programme last bound; null until the first bind. Every event handler reads it, so they act
     * on whichever programme the recycled holder currently shows.
     */
    private var epg: EPG? = null
    /**
     * Last selection event seen, kept so a later onBind can restore focus colours without waiting
     * for a new event.
     */
    var focusedEpg: EpgSelectedEvent? = null
    /**
     * Left edge of the visible time window in milliseconds, taken from the last
     * HorizontalScrollEvent; null until one arrives.
     */
    var startTime: Long? = null

    init {
        EventBus.getDefault().register(this)
    }

    override fun onBind(model: SingleEpgModel) {

        epg = model.epg
        val epgStart: Long = epg?.start ?: 0L
        val epgStop: Long = epg?.stop ?: 0L
        setWidth(epgStop, epgStart)

        if (epg?.isGenerated != false) {
            // epg is null or is generated
            view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.transparent))
            val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
            timeTextView.text = ""

            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            titleTextView.text = ""

            val reminderImageView = view.findViewById<ImageView>(R.id.reminderImageView)
            reminderImageView.visibility = View.GONE
        } else {
            updateReminderVisibility(epg)

            getSingleEpgBackgroundColor(epg, view.context)?.let { 
                view.setBackgroundColor(it)
            }

            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            // Text colours are reset to the inactive colour first, and handleFocus below may then
            // override them for the selected or focused cell.
            titleTextView.setTextColor(ContextCompat.getColor(view.context, R.color.epg_grid_inactive_color))
            val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
            timeTextView.setTextColor(ContextCompat.getColor(view.context, R.color.epg_grid_inactive_color))

            titleTextView.text = epg?.title ?: ""
            // start and stop are seconds, but formatDateHHmm is given milliseconds.
            val timeStart = TimeUtil.formatDateHHmm(epgStart * 1000)
            val timeEnd = TimeUtil.formatDateHHmm(epgStop * 1000)
            timeTextView.text = String.format(view.context.getString(R.string.duration_format), timeStart, timeEnd)
            handleFocus(focusedEpg)

            val epgTime = (epg?.start ?: 0L) * 1000
            // When no scroll event has arrived yet, the label margins keep whatever values the
            // view already has.
            startTime?.let { startTime ->
                val marginStart = if (startTime > epgTime) {
                    calculateMarginStart(startTime, epgTime)
                } else {
                    view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
                }

                setMargin(marginStart)
            }

        }
    }

    /**
     * Visibility comes from the EPG passed in, so onReminderChanged can apply the event's copy
     * without replacing the held programme.
     */
    private fun updateReminderVisibility(epg: EPG?) {
        val reminderImageView = view.findViewById<ImageView>(R.id.reminderImageView)
        reminderImageView.visibility = if ((epg?.isHasReminder ?: false)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Order matters: generated wins over current, and current wins over the time checks. A
     * programme that started before now but has not stopped, and is not flagged current, is
     * neither past nor future, so null is returned and the background stays as it was.
     */
    private fun getSingleEpgBackgroundColor(epg: EPG?, context: Context): Int? {
        return when {
            epg == null -> {
                null
            }
            epg.isGenerated -> {
                ContextCompat.getColor(context, R.color.epg_grid_dummy_event_background_color)
            }
            epg.isCurrent -> {
                ContextCompat.getColor(context, R.color.epg_grid_current_event_background_color)
            }
            isEpgInPast(epg) -> {
                ContextCompat.getColor(context, R.color.epg_grid_past_event_background_color)
            }
            isEpgInFuture(epg) -> {
                ContextCompat.getColor(context, R.color.epg_grid_future_event_background_color)
            }
            else -> {
                null
            }
        }

    }

    private fun isEpgInFuture(epg: EPG): Boolean {
        return epg.start > ServerTimeHelper.getCurrentTimeInSeconds()
    }

    /**
     * Past means both start and stop are before the server time in seconds.
     */
    private fun isEpgInPast(epg: EPG): Boolean {
        val currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSeconds()
        return epg.start < currentTimeInSeconds &&
                epg.stop < currentTimeInSeconds
    }

    /**
     * Parameters are (end, start). Width is the duration in whole minutes times the per-minute
     * width, half_hour_width/30. For example, a 5400 s programme is 90 minutes, which gives three
     * half-hour widths.
     */
    private fun setWidth(end: Long, start: Long) {
        val duration = (end - start) / 60
        val width = duration * (view.context.resources.getDimension(R.dimen.half_hour_width) / 30)
        view.layoutParams.width = width.toInt()
    }

    override fun onUnbind() { }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        focusedEpg = event
        handleFocus(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent) {
        startTime = event.newStartTime
        val epgStart = (epg?.start ?: 0L) * 1000
        val marginStart = calculateMarginStart(
            startTime = startTime ?: 0L,
            epgStart = epgStart
        )

        setMargin(marginStart)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTick(event: UpdateEpgCurrentStatusEvent) {
        getSingleEpgBackgroundColor(epg, view.context)?.let { view.setBackgroundColor(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReminderChanged(event: UpdateEpgReminder) {
        // Programmes are matched by channel and start time, since the event carries its own EPG
        // instance.
        if (epg != null &&
            epg?.chan_id == event.epg.chan_id &&
            epg?.start == event.epg.start
        ) {
            updateReminderVisibility(event.epg)
        }
    }

    /**
     * Branches are checked in order. This cell selected and focused gets white text and the
     * selected border. This cell selected without focus gets menu_icon_inactive. Another cell
     * focused gets the inactive colour, and no focus at all gets the fade-out colour. Every case
     * except the first uses the plain border.
     */
    private fun handleFocus(event: EpgSelectedEvent?) {
        val isCurrentEpgFocused =
            epg?.chan_id == event?.channelId && epg?.start == event?.startTime && (event?.hasFocus ?: false)
        val sameEpg = epg?.chan_id == event?.channelId && epg?.start == event?.startTime
        val anyFocused = event?.hasFocus ?: false

        when {
            isCurrentEpgFocused -> {
                val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
                titleTextView.setTextColor(ContextCompat.getColor(view.context, R.color.white))

                val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
                timeTextView.setTextColor(ContextCompat.getColor(view.context, R.color.white))

                val border = view.findViewById<View>(R.id.border)
                border.background = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border_selected)
            }
            sameEpg -> {
                val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
                titleTextView.setTextColor(ContextCompat.getColor(view.context, R.color.menu_icon_inactive))

                val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
                timeTextView.setTextColor(ContextCompat.getColor(view.context, R.color.menu_icon_inactive))

                val border = view.findViewById<View>(R.id.border)
                border.background = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border)
            }
            anyFocused -> {
                val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
                titleTextView
                    .setTextColor(ContextCompat.getColor(view.context, R.color.epg_grid_inactive_color))

                val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
                timeTextView.setTextColor(ContextCompat.getColor(view.context, R.color.epg_grid_inactive_color))

                val border = view.findViewById<View>(R.id.border)
                border.background = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border)
            }
            else -> {
                val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
                titleTextView.setTextColor(ContextCompat.getColor(view.context, R.color.menu_icon_fade_out))

                val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
                timeTextView.setTextColor(ContextCompat.getColor(view.context, R.color.menu_icon_fade_out))

                val border = view.findViewById<View>(R.id.border)
                border.background = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border)
            }
        }
    }

    /**
     * Converts the gap between window start and programme start from milliseconds to whole
     * minutes, then adds that many per-minute widths to the default inset. For example, a window
     * 15 minutes into the programme gives default + half_hour_width/2. A negative gap would fall
     * below the default, so the result is clamped up to it.
     */
    private fun calculateMarginStart(startTime: Long, epgStart: Long): Int {
        val duration = (startTime - epgStart) / 60000
        val perMinuteWidth = view.context.resources.getDimension(R.dimen.half_hour_width) / 30

        val titleDefaultMarginStart = view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val newMargin = titleDefaultMarginStart + (duration * perMinuteWidth).toInt()
        return if (newMargin >= titleDefaultMarginStart) newMargin else titleDefaultMarginStart
    }

    /**
     * Both labels get the full margin, while the border moves by only the part beyond the default
     * inset. For example, a default of 10 px and a margin of 60 px put the border at 50 px, and
     * any margin at or below the default leaves it at 0.
     */
    private fun setMargin(marginStart: Int) {
        run {
            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            val params = titleTextView.layoutParams as RelativeLayout.LayoutParams
            params.marginStart = marginStart
            titleTextView.layoutParams = params
        }

        run {
            val timeTextView = view.findViewById<TextView>(R.id.timeTextView)
            val params = timeTextView.layoutParams as RelativeLayout.LayoutParams
            params.marginStart = marginStart
            timeTextView.layoutParams = params
        }

        val titleDefaultMarginStart =
            view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val border = view.findViewById<View>(R.id.border)
        val params = border.layoutParams as RelativeLayout.LayoutParams
        params.marginStart = if (marginStart > titleDefaultMarginStart) marginStart - titleDefaultMarginStart else 0
        border.layoutParams = params
    }

}
