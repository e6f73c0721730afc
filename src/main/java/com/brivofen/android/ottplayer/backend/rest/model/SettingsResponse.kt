package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The generic wrapper class for parsing settings responses.
 */
class SettingsResponse {

    /**
     * Stays null when the response has no "data" key.
     */
    @Expose
    @SerializedName("data")
    var settings: SavedSettings? = null

}
