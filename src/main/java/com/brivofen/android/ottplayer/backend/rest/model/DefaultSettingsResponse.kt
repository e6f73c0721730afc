/*
 * Response wrapper holding DefaultSettings read from the data key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class DefaultSettingsResponse(@SerializedName("data") var data: DefaultSettings)
