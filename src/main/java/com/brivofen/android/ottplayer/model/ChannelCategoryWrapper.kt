package com.brivofen.android.ottplayer.model

/**
 * A channel category as the channels menu shows it: categoryId is the channels' category id as
 * text, name its shown title.
 */
class ChannelCategoryWrapper {
    var name: String? = null
    var categoryId: String = ""
}
