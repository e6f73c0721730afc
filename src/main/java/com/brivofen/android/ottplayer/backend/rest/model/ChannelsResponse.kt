package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Available channels keyed by channel id.
 */
class ChannelsResponse(
    @SerializedName("data")
    val data: Map<String, Channel>? = null
)
