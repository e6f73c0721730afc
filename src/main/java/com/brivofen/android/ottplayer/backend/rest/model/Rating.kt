/*
 * Rating scores: a Double overall value and four Int category scores, each nullable, read from
 * capitalised JSON keys.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class Rating(
    @SerializedName("Overall") val overall: Double?,
    @SerializedName("Action") val action: Int?,
    @SerializedName("Depth") val depth: Int?,
    @SerializedName("Humor") val humor: Int?,
    @SerializedName("Suspense") val suspense: Int?
)
