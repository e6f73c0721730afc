package com.brivofen.android.ottplayer.leanback.miniepg

import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter

/**
 * The player's controls row. Its secondary actions carry the audio, subtitle and resolution
 * labels; after a track pick (settingsChanged) the next bind redraws them. Keys on the row go to
 * keyListener (the playback glue), as in leanback's own transport row.
 */
class CustomPlaybackRowPresenter(private val keyListener: View.OnKeyListener? = null) : PlaybackTransportRowPresenter() {

    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(vh, item)
        vh.onKeyListener = keyListener
        if (settingsChanged) {
            settingsChanged = false
            val actions = (item as? PlaybackControlsRow)?.secondaryActionsAdapter as? ArrayObjectAdapter
            actions?.notifyArrayItemRangeChanged(0, actions.size())
        }
    }

    override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
        super.onUnbindRowViewHolder(vh)
        vh.onKeyListener = null
    }

    companion object {
        /**
         * Set by TrackSelectionHelper when the user picked a track.
         */
        @JvmField
        var settingsChanged = false
    }
}
