package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Saved settings of one channel. A null value means "not set".
 */
class DeviceSettingsChannel(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("audio")
    var audio: String? = null,
    @SerializedName("resolution")
    var resolution: String? = null,
    @SerializedName("subtitles")
    var subtitles: String? = null,
    @SerializedName("visible")
    var isVisible: Boolean? = null,
    @SerializedName("locked")
    var isLocked: Boolean? = null
)
