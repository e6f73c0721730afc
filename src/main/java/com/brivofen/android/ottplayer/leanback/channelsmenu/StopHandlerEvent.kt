package com.brivofen.android.ottplayer.leanback.channelsmenu

/**
 * Posted while the channels menu must stay open (e.g. a PIN dialog is up); ChannelsMenuActivity
 * stops its auto-close timer until the next key release.
 */
class StopHandlerEvent
