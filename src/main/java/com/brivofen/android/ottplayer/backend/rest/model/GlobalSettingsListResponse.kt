/*
 * Settings list response: a private status code and an optional list of strings under data.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalSettingsListResponse(
    @SerializedName("status") private var status: Int?,
    @SerializedName("data") var data: ArrayList<String>? = null
)
