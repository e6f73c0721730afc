/*
 * One channel entry for a posted list: its id and an offset.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelPostModel(
    @SerializedName("id") val channelId: String,
    @SerializedName("offset") val offset: Int
)
