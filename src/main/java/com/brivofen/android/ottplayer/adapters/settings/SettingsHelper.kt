package com.brivofen.android.ottplayer.adapters.settings

import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel
import com.brivofen.android.ottplayer.backend.rest.model.SavedSettings
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.dbupdateservice.mapChannelModel
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.model.ChannelItem

object SettingsHelper {

    /**
     * Sends the channels' visibility, lock and track choices, the clock setting and the time zone
     * as ChannelController holds them, and writes the channels table so the launcher rows follow.
     */
    fun saveSettingsOnServer() {
        val channelsList = ChannelController.getChannelsList() ?: arrayListOf()
        val settings = SavedSettings().apply {
            channels = channelsList.map { getDeviceSettings(it) }
            clockAlwaysOn = ChannelController.isClockAlwaysOn
            timezone = SharedPreferencesHelper.getAppPrefs().getString("current_timezone", null)
        }
        MHApi.getInstance().saveSettings(settings)
        // The table keeps the lock as set, so the launcher rows leave out temporarily unlocked channels.
        val unlocked = channelsList.filter { it.isTemporarilyUnlocked }.onEach { it.isTemporarilyUnlocked = false }
        DBManager.getInstance(BaseApplication.getAppContext()).updateChannels(mapChannelModel(channelsList))
        unlocked.forEach { it.isTemporarilyUnlocked = true }
    }

    /**
     * A temporary unlock is not a setting, so the lock is sent as set. Track values are sent only
     * when the user chose them; null keeps the defaults.
     */
    private fun getDeviceSettings(channel: ChannelItem): DeviceSettingsChannel {
        return DeviceSettingsChannel().apply {
            id = channel.id
            isVisible = channel.isVisible ?: true
            isLocked = channel.isLocked || channel.isTemporarilyUnlocked
            audio = if (channel.audioIsChangedByUser) channel.audio else null
            subtitles = if (channel.areSubtitlesChangedByUser) channel.subtitles else null
            resolution = if (channel.videoIsChangedByUser) channel.resolution else null
        }
    }
}
