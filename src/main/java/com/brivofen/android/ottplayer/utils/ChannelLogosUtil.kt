package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.backend.rest.model.Images

/**
 * Logo addresses of a channel: the images' base URL plus the variant's path. A channel without
 * images gives an empty address.
 */
object ChannelLogosUtil {

    fun extractWhiteLogo(images: Images?): String {
        return images?.let { it.baseURL + it.png350White } ?: ""
    }

    fun extractLeftWhiteLogo(images: Images?): String {
        return images?.let { it.baseURL + it.png350LeftWhite } ?: ""
    }

    fun extractBigWhiteLogo(images: Images?): String {
        return images?.let { it.baseURL + it.png700White } ?: ""
    }
}
