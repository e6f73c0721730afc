/*
 * Draws the main menu title bar: a date and clock refreshed once a minute from server time, and a
 * category path whose last segment is colored. A Timer thread fires each minute and posts the
 * updater to a main-thread Handler, since views may only be touched there. The layout must be
 * inflated before the timer starts, because the first run is immediate and looks up the time and
 * date views. Leanback sets the title through the adapter returned by getTitleViewAdapter.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.TitleViewAdapter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MainMenuTitleView : FrameLayout, TitleViewAdapter.Provider {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    internal var timeHandler: Handler? = null
    /**
     * A getter builds a fresh task on every read, since a TimerTask can be scheduled only once.
     */
    private val timerTask: TimerTask get() = object : TimerTask() {
        override fun run() {
            if (timeHandler != null) {
                timeHandler!!.post(updater)
            }
        }
    }

    private var timer: Timer? = null
    /**
     * Runs on the main thread; the date is upper-cased in the default locale.
     */
    private val updater = Runnable {
        val currentTime = ServerTimeHelper.getCurrentTime()
        val formattedDate = FormatterHelper.formatDateDayOfWeek(currentTime, context).toUpperCase(Locale.getDefault())
        val formattedTime = FormatterHelper.formatTime(currentTime)
        findViewById<TextView>(R.id.timeTextView).text = formattedTime
        findViewById<TextView>(R.id.dateTextView).text = formattedDate
    }

    init {
        init()
    }

    private fun init() {
        inflate(context, R.layout.main_title_view, this)
        // Bound to the main looper so posts from the timer thread run on the UI thread.
        timeHandler = Handler(Looper.getMainLooper())
        updateTime()
    }

    fun updateTime() {
        // Does nothing while a timer exists, so repeated calls never start a second clock.
        if (timer == null) {
            clearTimeTask()
            timer = Timer()
            // First update runs at once, then every 60000 ms, one minute.
            timer!!.scheduleAtFixedRate(timerTask, 0, 60000)
        }
    }

    /**
     * Nulling the timer lets updateTime start a new one later, as a cancelled Timer cannot be
     * reused.
     */
    fun clearTimeTask() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return object : TitleViewAdapter() {
            override fun getSearchAffordanceView(): View? {
                return null
            }

            override fun setTitle(titleText: CharSequence?) {
                setSelectedCategory(titleText)
            }

            override fun updateComponentsVisibility(flags: Int) = Unit

            override fun setOnSearchClickedListener(listener: View.OnClickListener?) = Unit
        }
    }

    private fun setSelectedCategory(selectedCategory: CharSequence?) {
        if (selectedCategory == null || selectedCategory.isEmpty()) {
            findViewById<TextView>(R.id.titleTextView).text = ""
        } else {
            // Example: "Movies/Action" gives two parts with Action highlighted, "TV/News/Local"
            // gives three with Local highlighted, and four or more parts or no slash show the text
            // unstyled.
            val parts = selectedCategory.split("/")
            when (parts.size) {
                2 -> {
                    val styledTitle = SpannableStringBuilder()
                    styledTitle.append(parts[0])
                    styledTitle.append("/")
                    styledTitle.append(parts[1], ForegroundColorSpan(ContextCompat.getColor(context, R.color.epg_grid_color_highlight)), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    findViewById<TextView>(R.id.titleTextView).text = styledTitle
                }
                3 -> {
                    val styledTitle = SpannableStringBuilder()
                    styledTitle.append(parts[0])
                    styledTitle.append("/")
                    styledTitle.append(parts[1])
                    styledTitle.append("/")
                    styledTitle.append(parts[2], ForegroundColorSpan(ContextCompat.getColor(context, R.color.epg_grid_color_highlight)), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    findViewById<TextView>(R.id.titleTextView).text = styledTitle
                }
                else -> findViewById<TextView>(R.id.titleTextView).text = selectedCategory
            }
        }
    }

    /**
     * GONE also frees the space the clock took in the layout.
     */
    fun toggleClock(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.timeTextView).visibility = visibility
        findViewById<TextView>(R.id.dateTextView).visibility = visibility
    }
}
