package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter

// Custom VerticalGridPresenter for ChannelList
class VerticalGridPresenterChannelList : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
    /**
     * Holds the most recently created holder. It is null until createGridViewHolder runs and is
     * replaced on each later call.
     */
    private var mGridViewHolder: ViewHolder? = null

    override fun createGridViewHolder(parent: ViewGroup): ViewHolder {
        // Initialize the grid view holder
        val viewHolder = super.createGridViewHolder(parent)

        // Set layout params to align the grid to the start
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // START follows layout direction, so the grid sits on the left in LTR and on the right in
        // RTL.
        layoutParams.gravity = Gravity.START

        viewHolder.gridView.layoutParams = layoutParams
        setShadowEnabled(false) // Disable shadow

        // Store the grid view holder for later use
        mGridViewHolder = viewHolder
        return viewHolder
    }

    // Getter for the grid view holder
    val gridViewHolder: ViewHolder?
        get() = mGridViewHolder
}
