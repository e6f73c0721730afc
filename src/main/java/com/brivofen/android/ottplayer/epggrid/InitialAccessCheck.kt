package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.model.ChannelItem

/**
 * Lock check of a row prepended at the top; the channel's state is read on each call, so a
 * temporary unlock takes effect at once.
 */
class InitialAccessCheck(private val channel: ChannelItem?) : () -> Boolean {
    override fun invoke(): Boolean = channel?.isLocked() ?: false
}
