/*
 * Plain holder for one channel's visibility, lock, timeshift and number settings.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class ChannelSettingsDbModel(
    val channelId: String,
    val isVisible: Boolean,
    val isLocked: Boolean,
    val hasTimeshift: Boolean,
    val channelNumber: Int
)
