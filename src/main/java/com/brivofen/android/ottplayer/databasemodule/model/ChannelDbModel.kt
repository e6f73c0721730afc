package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Row of the channels table, built by mapChannelModel.
 */
class ChannelDbModel(
    val name: String,
    val id: String,
    val category: Long?,
    val tumblr_url: String,
    val position: Int?,
    val age: Int?,
    val audio: String,
    val subtitles: String,
    val resolution: String,
    val logoSmall: String,
    val logoBig: String,
    val access: Int?,
    val isVisible: Boolean,
    val isLocked: Boolean
)
