package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Categories keyed by their id as a string.
 */
class CategoryResponse(
    @SerializedName("data")
    val data: Map<String, Category>? = null
)
