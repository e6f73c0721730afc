/*
 * Declares the data operations over the EPG, recommended EPG, channel, config and reminder tables.
 * Most reads deliver results through callbacks, while filterChannelsWithoutFutureEpgs and the list
 * form of getSortedEpgsAsc return directly. Writes return nothing.
 */
package com.brivofen.android.ottplayer.databasemodule

import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

interface IDBManager {
    /**
     * completion defaults to null, so callers may leave it out.
     */
    fun updateEPGs(epgList: List<EpgDbModel>, completion: ((Boolean) -> Unit)? = null)

    fun replaceRecommendedEpgs(epgs: List<EpgDbModel>)

    fun updateChannel(channelDbModel: ChannelDbModel)

    fun updateChannels(channels: Collection<ChannelDbModel>)

    fun deleteExpiredEpgs(currentTimeSeconds: Long)

    fun getChannel(channelId: String, onLoadFinished: (channel: ChannelDbModel) -> Unit)

    fun getEpgsChannelList(channelIds: List<String>, currentTime: Long, onLoadFinished: (channelToEpgsMap: Map<String, List<EpgDbModel>>) -> Unit)
    /**
     * Returns synchronously, unlike the callback form above, and accepts null IDs in the list.
     */
    fun getSortedEpgsAsc(channelIds: List<String?>, currentServerTime: Long): Map<String, MutableList<EpgDbModel>>

    fun updateConfig(config: ConfigDbModel)

    fun filterChannelsWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long): List<String>

    fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (epgList: List<EpgDbModel>) -> Unit)

    /**
     * Overload for one channel that takes no time value and answers through a callback.
     */
    fun getSortedEpgsAsc(channelId: String, onLoadFinished: (epgList: List<EpgDbModel>) -> Unit)

    fun getFirstTimeWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long, completion: (Long) -> Unit)

    /**
     * The callback's model is nullable, so handlers must accept null.
     */
    fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (model: ReminderModel?) -> Unit)

    fun insertReminder(model: ReminderModel)

    fun deleteReminder(channelId: String, epgStartTime: Long)

    fun getRemindersByChannel(channelId: String, onLoadFinished: (models: List<ReminderModel>) -> Unit)

    /**
     * The callback receives a list rather than a single model.
     */
    fun getClosestReminder(currentTimeSeconds: Long, onLoadFinished: (models: List<ReminderModel>) -> Unit)

    fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long)

    fun deleteExpiredReminders(currentTimeInSeconds: Long)
}
