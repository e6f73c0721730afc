/*
 * Builds one channel tile for the settings grids from an inflated layout, and lets the grid's
 * binder fill it through setters: logo and name, then one of number, visibility or lock state. No
 * setter hides the number or state view or resets the logo's alpha. A card reused for another
 * channel therefore keeps what an earlier call set, unless the caller sets it again.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

/**
 * Channel card of the settings grids: logo and name, plus either the channel number, its
 * visibility or its lock state, depending on the grid.
 */
class ChannelSettingsCardView(context: Context) : FrameLayout(context) {

    private val numberView: TextView
    private val logoView: ImageView
    private val nameView: TextView
    private val stateView: ImageView

    init {
        // With attachToRoot set to true, the layout's views become children of this FrameLayout,
        // so the findViewById calls below find them on this view.
        LayoutInflater.from(context).inflate(R.layout.channel_settings_card_view, this, true)
        numberView = findViewById(R.id.channelSettingsNumber)
        logoView = findViewById(R.id.channelSettingsLogo)
        nameView = findViewById(R.id.channelSettingsName)
        stateView = findViewById(R.id.channelSettingsState)
        // Focusable and clickable so the card itself can take D-pad focus and receive clicks.
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
    }

    fun setChannelNumber(number: String) {
        numberView.text = number
        numberView.visibility = View.VISIBLE
    }

    fun setChannelVisibility(visible: Boolean) {
        // The drawable and its content description follow the same flag, so the spoken text always
        // matches the icon.
        stateView.setImageResource(if (visible) R.drawable.settings_channel_visible else R.drawable.settings_channel_hidden)
        stateView.contentDescription = context.getString(if (visible) R.string.settings_channel_visible else R.string.settings_channel_hidden)
        stateView.visibility = View.VISIBLE
        // Hidden channels are dimmed.
        logoView.alpha = if (visible) 1f else 0.4f
    }

    fun setChannelLockedState(locked: Boolean) {
        stateView.setImageResource(if (locked) R.drawable.settings_channel_locked else R.drawable.settings_channel_unlocked)
        stateView.contentDescription = context.getString(if (locked) R.string.settings_channel_locked else R.string.settings_channel_unlocked)
        stateView.visibility = View.VISIBLE
    }

    fun setChannelLogo(images: Images?) {
        ThumbnailLoadingHelper.loadLeftLogo(logoView, images)
    }

    fun setChannelName(name: String?) {
        // A null name shows as empty text, so the card never keeps a name from an earlier bind.
        nameView.text = name ?: ""
    }
}
