/*
 * Binds one channel column row by writing the channel number and handing the channel's images to
 * ThumbnailLoadingHelper to load the logo.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

class ChannelViewHolder(val view: View) : BaseViewHolder<ChannelGridModel>(view) {
    private var channelModel: ChannelGridModel? = null

    override fun onBind(model: ChannelGridModel) {
        channelModel = model

        // A null channel number leaves the number text empty rather than showing "null".
        view.findViewById<TextView>(R.id.channelNumberTextView).text = model.channelNumber?.toString() ?: ""
        ThumbnailLoadingHelper.loadCenterLogo(view.findViewById<ImageView>(R.id.channelLogoImageView), model.channel.images)
    }

    override fun onUnbind() {
    }
}
