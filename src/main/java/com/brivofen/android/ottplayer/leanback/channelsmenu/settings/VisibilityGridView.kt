/*
 * Channel grid using holder type 2, where clicking a card toggles the selected channel's
 * visibility, saves settings on the server and redraws only that card.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.model.ChannelItem

class VisibilityGridView(context: Context) : AbstractChannelSettingsGridView(context) {
    override val holderType: Int get() {
        return 2
    }

    init {
        selectedPosition = 0
        requestFocus()
        channelSettingsCardListener =
            object : ChannelSettingsCardListener {
                override fun onClickChannelSettings(v: View) {
                    // Acts on selectedPosition, not on the clicked view. If the list is null
                    // nothing is toggled, but the save still runs.
                    val channel: ChannelItem? = channelList?.get(selectedPosition)
                    val checked = channel?.isVisible ?: true
                    channel?.let {
                        it.isVisible = !checked
                    }
                    SettingsHelper.saveSettingsOnServer()
                    adapter?.notifyItemChanged(selectedPosition)

                }
            }
    }
}
