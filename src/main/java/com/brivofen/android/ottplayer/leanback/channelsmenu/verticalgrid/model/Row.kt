/*
 * Base for every list item; its type decides which presenter ChannelListPresenterSelector returns.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

open class Row constructor(open val type: Type) {
  enum class Type {
      DATE_ROW,
      CHANNEL_ROW,
      EMPTY_ROW,
      EPG_ROW
  }
}
