/*
 * Leanback title bar with a title, a clock with date, and a search orb, exposed to fragments
 * through the TitleViewAdapter it provides, which forwards calls to this view's own methods.
 * updateTime starts a Timer whose task posts a clock refresh to the main looper every minute;
 * clearTimeTask stops it and readies a fresh task for the next start.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter

import com.brivofen.android.ottplayer.R

import java.util.Date
import java.util.Timer
import java.util.TimerTask

class CategoriesTitleView : RelativeLayout, TitleViewAdapter.Provider {
    private var headerTime: TextView? = null
    private var headerDate: TextView? = null
    private var headerTitle: TextView? = null
    /**
     * Starts with branding and search both on, so at first the orb's visibility depends only on
     * whether a listener is set.
     */
    private var mFlags = TitleViewAdapter.BRANDING_VIEW_VISIBLE or TitleViewAdapter.SEARCH_VIEW_VISIBLE
    private var mHasSearchListener = false
    private var searchOrbView: SearchOrbView? = null
    private var timeHandler: Handler? = null
    private var timer: Timer? = null

    /**
     * Runs on the main thread via timeHandler; the DateFormat formats follow the device locale and
     * its 12/24-hour setting.
     */
    private val updater: () -> Unit = {
        val now = Date(System.currentTimeMillis())
        headerTime?.text = DateFormat.getTimeFormat(context).format(now)
        headerDate?.text = DateFormat.getDateFormat(context).format(now)
    }

    /**
     * Timer runs this on its own background thread, so the view update is posted to the main
     * looper instead of being done here.
     */
    private var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            timeHandler?.post { updater() }
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init()
    }

    private fun init() {
        val root = View.inflate(context, R.layout.categories_title_view, this)
        headerTime = findViewById(R.id.header_time)
        headerDate = findViewById(R.id.header_date)
        headerTitle = findViewById(R.id.header_title)

        timeHandler = Handler(Looper.getMainLooper())

        searchOrbView = root.findViewById(R.id.searchView)
        searchOrbView?.setOrbIcon(ContextCompat.getDrawable(context, R.drawable.ic_search))
        searchOrbView?.setOrbColor(ContextCompat.getColor(context, R.color.transparent))
    }

    fun updateTime() {
        // Repeated calls while a timer runs do nothing; clearTimeTask first swaps in an
        // unscheduled task, since a TimerTask can be scheduled only once.
        if (timer == null) {
            clearTimeTask()

            timer = Timer()
            // Zero delay fills the clock at once, then it refreshes every 60,000 ms, not aligned
            // to minute boundaries.
            timer?.scheduleAtFixedRate(timerTask, 0, DateUtils.MINUTE_IN_MILLIS)
        }
    }

    fun clearTimeTask() {
        timer?.cancel()
        timer?.purge()
        // A cancelled timer (and a task it scheduled) cannot be scheduled again, so both are
        // dropped and the next updateTime starts afresh.
        timer = null
        timerTask = object : TimerTask() {
            override fun run() {
                timeHandler?.post { updater() }
            }
        }
    }

    fun setTitle(title: CharSequence?) {
        // A null or empty title keeps the previous text.
        if (TextUtils.isEmpty(title)) return
        headerTitle?.text = title
    }

    override fun getTitleViewAdapter(): TitleViewAdapter? = titleViewAdapter

    private val titleViewAdapter = object : TitleViewAdapter() {
        override fun getSearchAffordanceView(): View? = searchOrbView

        override fun setTitle(titleText: CharSequence?) {
            this@CategoriesTitleView.setTitle(titleText)
        }

        override fun setOnSearchClickedListener(listener: View.OnClickListener?) {
            this@CategoriesTitleView.setOnSearchClickedListener(listener)
        }

        override fun updateComponentsVisibility(flags: Int) {
            this@CategoriesTitleView.updateComponentsVisibility(flags)
        }
    }

    fun setOnSearchClickedListener(listener: View.OnClickListener?) {
        mHasSearchListener = listener != null
        searchOrbView?.setOnOrbClickedListener(listener)
        updateSearchOrbViewVisibility()
    }

    fun updateComponentsVisibility(flags: Int) {
        mFlags = flags
        updateSearchOrbViewVisibility()
    }

    /**
     * Needs both a listener and SEARCH_VIEW_VISIBLE; for example, flags with only
     * BRANDING_VIEW_VISIBLE give INVISIBLE, which still reserves the orb's space.
     */
    private fun updateSearchOrbViewVisibility() {
        searchOrbView?.visibility =
            if (mHasSearchListener && mFlags and TitleViewAdapter.SEARCH_VIEW_VISIBLE == TitleViewAdapter.SEARCH_VIEW_VISIBLE) View.VISIBLE else View.INVISIBLE
    }
}
