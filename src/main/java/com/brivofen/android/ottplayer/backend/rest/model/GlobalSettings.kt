package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * settingsPin is the PIN the user chose; defaultPin is the account's initial PIN.
 */
class GlobalSettings(
    @SerializedName("settingsPin")
    var settingsPin: String? = null,
    @SerializedName("defaultPin")
    var defaultPin: String? = null
)
