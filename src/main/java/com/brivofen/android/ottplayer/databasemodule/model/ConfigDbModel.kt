package com.brivofen.android.ottplayer.databasemodule.model

/**
 * The single row of the config table; timestamp is wall-clock milliseconds of the download.
 */
class ConfigDbModel(
    val baseUrl: String,
    val timestamp: Long,
    val loginDomain: String?,
    val hockeyAppId: String?
)
