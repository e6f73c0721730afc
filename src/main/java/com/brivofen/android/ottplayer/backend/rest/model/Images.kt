/*
 * Image locations for a channel, mapped from JSON: a base URL and three PNG variant strings.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class Images(
    @SerializedName("baseURL") var baseURL: String,
    @SerializedName("png350White") var png350White: String,
    @SerializedName("png350LeftWhite") var png350LeftWhite: String,
    @SerializedName("png700White") var png700White: String
)
