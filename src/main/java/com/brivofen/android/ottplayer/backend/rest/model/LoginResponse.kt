package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of the login call: {"data": {"access_token": "...", "expires_in": seconds}}.
 */
class LoginResponse(
    @SerializedName("data")
    val data: Data = Data()
) {

    class Data(
        @SerializedName("access_token")
        val accessToken: String? = null,
        /**
         * Lifetime of the token in seconds.
         */
        @SerializedName("expires_in")
        val expiresIn: Int = 0
    )
}
