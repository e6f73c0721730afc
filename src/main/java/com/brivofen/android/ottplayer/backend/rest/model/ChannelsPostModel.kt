/*
 * Request body listing ChannelPostModel entries under the channels key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelsPostModel(@SerializedName("channels") val channels: List<ChannelPostModel>)
