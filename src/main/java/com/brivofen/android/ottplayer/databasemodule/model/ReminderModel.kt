/*
 * Plain holder for a reminder tied to a channel's guide entry.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class ReminderModel(
    val id: Int,
    val channelId: String,
    val startTime: Long,
    val epgStartTime: Long,
    val endTime: Long,
    val title: String
) {

}
