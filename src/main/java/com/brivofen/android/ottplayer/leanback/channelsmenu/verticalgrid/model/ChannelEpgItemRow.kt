/*
 * Holds the data for one programme-guide row of a channel, tagged EPG_ROW unless another type is
 * passed.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images

class ChannelEpgItemRow constructor(
  val channelId: String,
  val channelNumber: Int?,
  val channelLogo: Images?,
  val channelName: String?,
  val isCurrentPlaying: Boolean,
  val epgItem: EPG?,
  override val type: Type = Type.EPG_ROW
) : Row(type) {
}
