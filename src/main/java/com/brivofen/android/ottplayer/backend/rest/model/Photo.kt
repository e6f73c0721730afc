/*
 * A photo reference: a type label and a URL, both nullable.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class Photo(@SerializedName("type") val type: String?, @SerializedName("url") val url: String?)
