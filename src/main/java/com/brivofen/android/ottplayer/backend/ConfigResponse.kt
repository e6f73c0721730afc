package com.brivofen.android.ottplayer.backend

import com.google.gson.annotations.SerializedName

/**
 * Answer of the config endpoint: {"data": {...}}.
 */
class ConfigResponse(
    @SerializedName("data")
    val data: Data = Data()
) {

    /**
     * serverTime is the server's clock in epoch milliseconds. Every property has a default, so
     * Gson finds a no-arg constructor.
     */
    class Data(
        @SerializedName("devPIN")
        val devPIN: String? = null,
        @SerializedName("serverTime")
        val serverTime: Long = 0,
        @SerializedName("baseUrl")
        val baseUrl: String = "",
        @SerializedName("apiVersion")
        val apiVersion: String = "",
        @SerializedName("loginDomain")
        val loginDomain: String? = null,
        @SerializedName("hockeyAppId")
        val hockeyAppId: String? = null
    )
}
