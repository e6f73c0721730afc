package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

/**Event posted when a clickable header item is clicked*/
class HeaderItemClickedEvent(val headerItemCategory: String)
