/*
 * Pairs a channel with its optional display number for the channel column.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelGridModel(val channelNumber: Int?, val channel: ChannelItem)
