package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * The user's channel PIN as it is saved on the server.
 */
class GlobalChannelSettings(
    @SerializedName("pin")
    var pin: String
)
