package com.brivofen.android.ottplayer.leanback.categories.holder

/**
 * Kind of programme a card shows: Current is live now, Future has not started, Vod has ended.
 */
sealed class EpgType

object Current : EpgType()

object Future : EpgType()

object Vod : EpgType()
