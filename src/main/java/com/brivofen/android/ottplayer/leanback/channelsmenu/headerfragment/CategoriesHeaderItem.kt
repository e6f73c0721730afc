package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.HeaderItem

/**Holds [HeaderItem]'s data*/
class CategoriesHeaderItem(id: Long, name: String?, val imageId: String, val topOffset: Int = 0) : HeaderItem(id, name)
