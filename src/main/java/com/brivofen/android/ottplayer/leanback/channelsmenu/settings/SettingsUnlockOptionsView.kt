/*
 * Shows a lock-state channel grid under a header with the lock options title and icon. A click
 * flips that channel's lock, saves the settings on the server and redraws only that card. The grid
 * is built in code and added to the layout's container. The fragment holds it only between
 * onCreateView and onDestroyView.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper

/**
 * Card 9: the channels with their lock states. A click locks or unlocks the channel and saves the
 * settings on the server.
 */
class SettingsUnlockOptionsView : Fragment() {

    private var gridView: LockStateGridView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.settings_channel_grid_view, container, false)
        rootView.findViewById<TextView>(R.id.subtitle_title).setText(R.string.settings_lock_options_title)
        rootView.findViewById<ImageView>(R.id.subtitle_image)
            .setImageDrawable(ContextCompat.getDrawable(inflater.context, R.drawable.settings_lock_options))

        val grid = LockStateGridView(inflater.context)
        grid.channelSettingsCardListener = object : AbstractChannelSettingsGridView.ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View) {
                // getOrNull returns null for NO_POSITION (-1), for an out-of-range position and
                // when channelList is null. In each of those cases the click does nothing.
                val position = grid.getChildAdapterPosition(view)
                val channel = grid.channelList?.getOrNull(position) ?: return
                // The new state is the negation of what isLocked() reports. It is saved before the
                // card is rebound, and only this position is redrawn.
                channel.setLocked(!channel.isLocked())
                SettingsHelper.saveSettingsOnServer()
                grid.adapter?.notifyItemChanged(position)
            }
        }
        rootView.findViewById<FrameLayout>(R.id.settings_channel_grid_container).addView(grid)
        gridView = grid
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Focus is requested once the view exists, so D-pad input starts in the grid.
        gridView?.requestFocus()
    }

    override fun onDestroyView() {
        // Dropping the reference keeps the destroyed view hierarchy from being held while the
        // fragment object lives on.
        gridView = null
        super.onDestroyView()
    }

    /**
     * Grid in the lock-state form (holder type 3).
     */
    class LockStateGridView(context: Context) : AbstractChannelSettingsGridView(context) {
        override val holderType: Int get() = 3
    }
}
