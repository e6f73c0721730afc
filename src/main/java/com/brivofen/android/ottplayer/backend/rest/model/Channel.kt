/*
 * Holds one TV channel as Gson maps it from the backend's JSON keys, plus per-device choices for
 * audio, subtitles and resolution. The companion update copies those choices from a
 * DeviceSettingsChannel onto an existing channel. The channelResolution getter falls back to the
 * server-sent maxResolution when no choice has been stored.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Channel {

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("category")
    var category: Long? = 0

    @Expose
    @SerializedName("tags")
    var tags: List<String>? = arrayListOf()

    @Expose
    @SerializedName("tumblrurl")
    var tumblrUrl: String? = null

    @Expose
    @SerializedName("position")
    var position: Int? = 0

    @SerializedName("currentepg")
    var currentEpg: EPG? = null

    @SerializedName("age")
    var age: Int? = null

    @SerializedName("audio")
    var audio: String? = null

    @SerializedName("subtitles")
    var subtitles: String? = null

    @Deprecated("Use property 'images' instead")
    @SerializedName("logos")
    var logos: String? = null

    @SerializedName("images")
    var images: Images? = null

    @SerializedName("locked")
    var isLocked: Boolean = false

    @SerializedName("lockedPIN")
    var lockedPin: String? = "0000"

    /**
     * Only settable inside this class; Gson fills it by reflection from the resolution key, and
     * the secondary constructor never sets it.
     */
    @SerializedName("resolution")
    var maxResolution: String? = null
        private set

    @SerializedName("access")
    var access: Int? = 0

    /**
     * Same private-setter rule as maxResolution; it stays 0 unless the JSON carries changets.
     */
    @SerializedName("changets")
    var changets: Long = 0
        private set

    // Falls back to the maximum resolution when no resolution was chosen.
    var channelResolution: String? = null
        get() {
            // Example: with no stored choice and maxResolution "1080p", the getter returns
            // "1080p"; after update stores "720p", it returns "720p".
            if(field == null){
                return maxResolution
            }
            return field
        }

    constructor()

    constructor(
        name: String,
        id: String,
        category: Long,
        tags: List<String>,
        tumblrUrl: String,
        position: Int,
        currentepg: EPG,
        age: Int?,
        audio: String,
        subtitles: String,
        resolution: String,
        logos: String,
        locked: Boolean,
        access: Int,
        lockedPin: String
    ) {
        this.name = name
        this.id = id
        this.category = category
        this.tags = tags
        this.tumblrUrl = tumblrUrl
        this.position = position
        this.currentEpg = currentepg
        this.age = age
        this.audio = audio
        this.subtitles = subtitles
        // The resolution argument becomes the chosen resolution, not maxResolution, so it takes
        // precedence over any server maximum.
        this.channelResolution = resolution
        this.logos = logos
        this.isLocked = locked
        this.access = access
        this.lockedPin = lockedPin
    }

    companion object {
        /**
         * Mutates and returns the same channel instance, so every holder of that reference sees
         * the copied audio, resolution and subtitles.
         */
        fun update (itemChannel : DeviceSettingsChannel, channel : Channel) : Channel{
            channel.audio = itemChannel.audio
            channel.channelResolution = itemChannel.resolution
            channel.subtitles = itemChannel.subtitles
            return channel
        }
    }
}
