/*
 * Shows the current date and a clock that updates every second. Binding sizes the view from
 * isSmall, writes the date once and starts a Timer. Each tick posts onTick to the main-thread
 * handler, which rewrites the time; unbinding cancels the timer. The timer and time view are
 * single fields, so only the most recently bound view keeps ticking.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.DateTimeRow
import com.brivofen.android.ottplayer.views.ModifiedTextView
import com.brivofen.android.ottplayer.views.MontserratTextView
import java.util.Timer
import java.util.TimerTask

class DateTimePresenter constructor(val context: Context?): Presenter() {

  private var timeTextView: TextView? = null

  private fun changeTime(timeTextView: TextView?) {
    val date = ServerTimeHelper.getCurrentTime()
    timeTextView?.text = FormatterHelper.formatTime(date)
  }

  private val handler = Handler(Looper.getMainLooper())
  private val onTick: () -> Unit = { changeTime(timeTextView) }

  var timer: Timer? = null

  override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
    val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.channel_list_date_time, null)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
    val row = item as DateTimeRow
    val isSmall = row.isSmall

    // Width comes from the small or big dimension, and falls back to 0 below if the view or its
    // resources are null.
    var value: Int? = if (isSmall) viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_small)
    else viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_big)
    val params = FrameLayout.LayoutParams(value ?: 0, ViewGroup.LayoutParams.WRAP_CONTENT)
    if (row.isSmall) {
       // value is reused here as the end margin, and is 0 when context is null.
       value = context?.resources?.getDimensionPixelSize(R.dimen.date_time_margin) ?: 0
      params.marginEnd = value
    }
    viewHolder?.view?.layoutParams = params
    // A timer still running from an earlier bind is stopped before it is replaced.
    timer?.cancel()
    timer = Timer()
    viewHolder?.view?.rootView?.findViewById<ModifiedTextView>(R.id.channelsListDate)?.apply {
      text = FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase()
    }
    // Kept in a field because onTick reads it on every tick, so the clock follows this view.
    timeTextView = viewHolder?.view?.rootView?.findViewById<MontserratTextView>(R.id.channelListTime)
    changeTime(timeTextView)
    // The first tick comes after 1000 ms and then every 1000 ms; the changeTime call above fills
    // the first second.
    timer?.schedule(object : TimerTask() {
      override fun run() {
        // TimerTask runs on the Timer's own thread, so the text update is posted to the main
        // looper.
        handler.post(onTick)
      }
    }, 1000, 1000)
  }

  /**
   * Stops further ticks; purge drops cancelled tasks from the timer's queue.
   */
  override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    timer?.cancel()
    timer?.purge()
  }
}
