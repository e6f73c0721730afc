/*
 * Wraps GlobalChannelSettings read from the data key of a response.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelPinWrapper(@SerializedName("data") val data: GlobalChannelSettings)
