package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * A list of programmes: {"epgs": [...]}.
 */
class EPGResponseNew(
    @SerializedName("epgs")
    val epgs: List<EPG> = arrayListOf()
)
