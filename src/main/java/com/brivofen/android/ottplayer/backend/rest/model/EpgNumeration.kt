/*
 * Episode and season numbers for a program, both nullable strings under capitalised JSON keys.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class EpgNumeration(
    @SerializedName("EpisodeNumber") val episodeNumber: String?,
    @SerializedName("SeasonNumber") val seasonNumber: String?
)
