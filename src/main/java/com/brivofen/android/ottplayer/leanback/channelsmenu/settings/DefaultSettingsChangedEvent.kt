package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * Posted on the EventBus after the default audio, resolution or subtitles changed, so that the
 * player applies the new track defaults.
 */
class DefaultSettingsChangedEvent
