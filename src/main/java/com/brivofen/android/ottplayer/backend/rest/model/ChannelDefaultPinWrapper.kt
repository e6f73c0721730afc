/*
 * Wraps the GlobalSettings object found under the response's data key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelDefaultPinWrapper(@SerializedName("data") val data : GlobalSettings)
