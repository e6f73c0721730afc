package com.brivofen.android.ottplayer.epggrid.time

import android.view.View
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.utils.TimeUtil

class TimeViewHolder(val view: View) : BaseViewHolder<TimeRange>(view) {

    /**
     * Nothing needs resetting here, since onBind overwrites the only text this holder sets.
     */
    override fun onUnbind() {
        // Gets called when the view holder is recycled.
        // It's a perfect place to reset the view to its initial state.
    }

    // Binds the view to the model
    override fun onBind(model: TimeRange) {
        val startTime = model.startTime

        // Only the start of the range is shown; its end is never read here.
        val startTimeString = TimeUtil.formatDateHHmm(startTime)

        val startHourTextView = view.findViewById<TextView>(R.id.startHourTextView)
        startHourTextView.text = startTimeString
    }
}
