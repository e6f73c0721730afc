/*
 * Default audio, video quality and subtitle choices; each is "und" when built in Kotlin without
 * that argument.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class DefaultSettings(
    @SerializedName("audio")
    var audio: String = "und",
    @SerializedName("video_quality")
    var video: String = "und",
    @SerializedName("subtitles")
    var subtitles: String = "und"
)
