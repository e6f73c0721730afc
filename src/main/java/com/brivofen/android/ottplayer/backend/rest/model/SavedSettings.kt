package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Device settings kept on the server: per-channel settings and the clock options.
 */
class SavedSettings(
    @SerializedName("channels")
    var channels: List<DeviceSettingsChannel>? = null,
    @SerializedName("clockAlwaysOn")
    var clockAlwaysOn: Boolean? = null,
    @SerializedName("timezone")
    var timezone: String? = null
)
