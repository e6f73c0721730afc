/*
 * Holds a single ChannelItem, exposed through its channel property.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.model.ChannelItem

class UnlockChannelEvent(val channel: ChannelItem)
