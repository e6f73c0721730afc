package com.brivofen.android.ottplayer.epggrid.time

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

/**
 * Row adapter for the time axis; each TimeRange becomes one item_time_range view.
 */
class TimeAdapter(data: List<TimeRange>) : BaseEpgGridAdapter<TimeRange>(data) {

    // Creates the ViewHolder instance
    // The method may be called independently of binding view data,
    // due to the view recycling
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<TimeRange> {

        // attachToRoot is false because the container adds the returned view itself; the parent is
        // passed only so layout params resolve.
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_time_range, parent, false)

        return TimeViewHolder(view)
    }
}
