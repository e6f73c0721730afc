/*
 * Holds the data for one channel row, tagged CHANNEL_ROW by default; isLocked is a function, so
 * the lock state is read when called, not fixed here.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel

class ChannelItemRow constructor(
  val channelId: String?,
  val channelNumber: Int?,
  val channelName: String?,
  val channelLogo: Images?,
  val isLocked: () -> Boolean,
  val access: Int?,
  val epgList: List<EpgDbModel>?,
  val isHD: Boolean,
  override val type: Type = Type.CHANNEL_ROW
) : Row(type) {
}
