package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

/**
 * When isSmall is true, DateTimePresenter uses the small width and adds an end margin.
 */
class DateTimeRow constructor(val isSmall: Boolean, override val type: Type = Type.DATE_ROW) : Row(type) {

}
