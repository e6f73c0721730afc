package com.brivofen.android.ottplayer.controller

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.SavedSettings
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager
import com.brivofen.android.ottplayer.dbupdateservice.mapChannelModel
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.model.ChannelItem

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

/**
 * The channels the menus, the guide and the player share, loaded through MHApi after login.
 * Channels are kept in menu order (position). "Index" means the 0-based place in
 * channelsForChannelMenu, the visible channels; a channel's number is that index plus one.
 */
object ChannelController {

    private const val UNDETERMINED = "und"

    /**
     * The channel on the TV: live when epgStartSec is null, else the programme starting then.
     */
    class PlayingChannel(val channelInfo: ChannelItem?, val epgStartSec: Long? = null)

    private var channels: ArrayList<ChannelItem> = arrayListOf()

    private var currentDefaults = DefaultSettings()

    var currentChannel: PlayingChannel? = null

    /**
     * Null until the saved settings say otherwise.
     */
    var isClockAlwaysOn: Boolean? = null

    /**
     * Selected header of the channels menu's categories.
     */
    var channelCategoryPosition: Int = 0

    /**
     * Selected header of the archive's categories.
     */
    var categoryPosition: Int = 0

    /**
     * The same list as getChannelsForChannelMenu(); the getter is renamed so both forms exist.
     */
    @get:JvmName("getChannelsForChannelMenuProperty")
    val channelsForChannelMenu: List<ChannelItem>
        get() = getChannelsForChannelMenu()

    /**
     * A fresh list on each read, so a caller may add its own entries to it.
     */
    @get:JvmName("getCategoriesProperty")
    val categories: MutableList<ChannelCategoryWrapper>
        get() = buildCategories()

    /**
     * Loads the channels, the default track settings and the saved settings, then fills the
     * channels table and checks whether the EPG needs an update. The callback runs on the main
     * thread, with false when the channels could not be loaded.
     */
    fun loadChannels(callback: (Boolean) -> Unit) {
        val api = try {
            MHApi.getInstance()
        } catch (e: IllegalStateException) {
            finish(callback, false)
            return
        }
        api.getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
            override fun success(response: ChannelsResponse?) {
                val loaded = response?.data?.values?.toList()
                if (loaded == null) {
                    finish(callback, false)
                    return
                }
                loadDefaultSettings(api) {
                    loadSavedSettings(api) { saved ->
                        applyChannels(loaded, saved)
                        finish(callback, true)
                    }
                }
            }

            override fun failure(call: Call<ChannelsResponse>?, throwable: Throwable?) {
                finish(callback, false)
            }
        }, false)
    }

    private fun loadDefaultSettings(api: MHApi, next: () -> Unit) {
        api.getDefaultSettings(object : ARestService.WrapperCallback<DefaultSettingsResponse> {
            override fun success(response: DefaultSettingsResponse?) {
                response?.data?.let { data ->
                    // A value missing from the answer stays undetermined.
                    currentDefaults = DefaultSettings(
                        data.audio ?: UNDETERMINED,
                        data.video ?: UNDETERMINED,
                        data.subtitles ?: UNDETERMINED
                    )
                }
                next()
            }

            override fun failure(call: Call<DefaultSettingsResponse>?, throwable: Throwable?) {
                next()
            }
        })
    }

    private fun loadSavedSettings(api: MHApi, next: (SavedSettings?) -> Unit) {
        api.getSettings(object : ARestService.WrapperCallback<SettingsResponse> {
            override fun success(response: SettingsResponse?) {
                next(response?.settings)
            }

            override fun failure(call: Call<SettingsResponse>?, throwable: Throwable?) {
                next(null)
            }
        })
    }

    private fun applyChannels(loaded: List<Channel>, saved: SavedSettings?) {
        val items = loaded
            .sortedWith(compareBy<Channel> { it.position ?: Int.MAX_VALUE }.thenBy { it.id })
            .map { ChannelItem(it) }

        saved?.channels?.forEach { settings ->
            items.firstOrNull { it.id == settings.id }?.let { applySettings(it, settings) }
        }
        saved?.let {
            isClockAlwaysOn = it.clockAlwaysOn
            if (it.clockAlwaysOn == true) {
                EventBus.getDefault().post(HandleClockEvent(3))
            }
            it.timezone?.let { timezone ->
                SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", timezone).apply()
            }
        }

        val unlockedIds = channels.filter { it.isTemporarilyUnlocked }.map { it.id }
        channels = ArrayList(items)
        getChannelsForChannelMenu()

        val context = BaseApplication.getAppContext()
        DBManager.getInstance(context).updateChannels(mapChannelModel(channels))
        UpdateDbManager.checkForEpgUpdate(context, channels)

        // Channels unlocked with their PIN before the reload stay unlocked.
        channels.filter { it.id in unlockedIds && it.isLocked }.forEach { it.isTemporarilyUnlocked = true }

        currentChannel = currentChannel?.let { playing ->
            getChannelItemByID(playing.channelInfo?.id)?.let { PlayingChannel(it, playing.epgStartSec) }
        }
    }

    /**
     * A saved track value counts as the user's choice, so it wins over the defaults.
     */
    private fun applySettings(item: ChannelItem, settings: DeviceSettingsChannel) {
        settings.isVisible?.let { item.isVisible = it }
        settings.isLocked?.let { item.isLocked = it }
        settings.audio?.let {
            item.audio = it
            item.audioIsChangedByUser = true
        }
        settings.subtitles?.let {
            item.subtitles = it
            item.areSubtitlesChangedByUser = true
        }
        settings.resolution?.let {
            item.resolution = it
            item.videoIsChangedByUser = true
        }
    }

    private fun finish(callback: (Boolean) -> Unit, isLoaded: Boolean) {
        Handler(Looper.getMainLooper()).post { callback(isLoaded) }
    }

    /**
     * The visible channels in menu order; each read renumbers them from 1, and hidden channels
     * have no number.
     */
    fun getChannelsForChannelMenu(): List<ChannelItem> {
        val visible = channels.filter { it.isVisible != false }
        channels.forEach { it.channelNumber = null }
        visible.forEachIndexed { index, item -> item.channelNumber = index + 1 }
        return visible
    }

    /**
     * All channels, hidden ones too, in menu order.
     */
    fun getChannelsList(): ArrayList<ChannelItem>? {
        return channels
    }

    fun getAllVisibleChannels(): List<ChannelItem> {
        return getChannelsForChannelMenu()
    }

    fun getCategories(): List<ChannelCategoryWrapper> {
        return buildCategories()
    }

    /**
     * One category per category id of the visible channels, in the order they first appear.
     */
    private fun buildCategories(): MutableList<ChannelCategoryWrapper> {
        val context = BaseApplication.getAppContext()
        return getChannelsForChannelMenu()
            .mapNotNull { it.category }
            .distinct()
            .map { id ->
                ChannelCategoryWrapper().apply {
                    categoryId = id.toString()
                    name = getCategoryName(context, categoryId)
                }
            }
            .toMutableList()
    }

    private fun getCategoryName(context: Context, categoryId: String): String {
        return when (categoryId) {
            "0" -> context.getString(R.string.channel_category_popular)
            "50" -> context.getString(R.string.channel_category_movies)
            "100" -> context.getString(R.string.channel_category_hobbies)
            "200" -> context.getString(R.string.channel_category_sport)
            "250" -> context.getString(R.string.channel_category_documentary)
            "300" -> context.getString(R.string.channel_category_music)
            "400" -> context.getString(R.string.channel_category_news)
            "500" -> context.getString(R.string.channel_category_kids)
            else -> context.getString(R.string.channel_category_other, categoryId)
        }
    }

    fun getChannelItemByID(channelId: String?): ChannelItem? {
        return channels.firstOrNull { it.id == channelId }
    }

    fun getChannelByIndex(channelIndex: Int): ChannelItem? {
        return getChannelsForChannelMenu().getOrNull(channelIndex)
    }

    /**
     * Index of the channel among the visible channels, -1 when it is not one of them.
     */
    fun getChannelIndex(channel: ChannelItem?): Int {
        val channelId = channel?.id ?: return -1
        return getChannelsForChannelMenu().indexOfFirst { it.id == channelId }
    }

    /**
     * Index of the channel on the TV, 0 when there is none.
     */
    fun getCurrentSelectedChannelIndex(): Int {
        return getChannelIndex(currentChannel?.channelInfo).coerceAtLeast(0)
    }

    fun getChannelsByCategory(categoryId: Long): List<ChannelItem> {
        return getChannelsForChannelMenu().filter { it.category == categoryId }
    }

    /**
     * Category of the channel at this index, -1 when there is no such channel.
     */
    fun getChannelCategoryId(channelIndex: Int): Long {
        return getChannelByIndex(channelIndex)?.category ?: -1L
    }

    /**
     * Place of the channel at channelIndex in its category's list; for a channel outside the
     * category, the approximate place.
     */
    fun getChannelPositionByCategory(categoryId: Long, channelIndex: Int): Int {
        val channel = getChannelByIndex(channelIndex)
        val position = getChannelsByCategory(categoryId).indexOf(channel)
        return if (channel != null && position >= 0) position
        else getApproximateIndex(channelIndex, categoryId) + 1
    }

    /**
     * One less than the place in the category's list of the first channel of that category at or
     * after channelIndex (the category's last channel when none follows); -1 for an empty
     * category.
     */
    fun getApproximateIndex(channelIndex: Int, categoryId: Long): Int {
        val visible = getChannelsForChannelMenu()
        val categorySize = visible.count { it.category == categoryId }
        if (categorySize == 0) return -1
        val before = visible.take(channelIndex.coerceIn(0, visible.size)).count { it.category == categoryId }
        return before.coerceAtMost(categorySize - 1) - 1
    }

    /**
     * Unlocks in memory every locked channel whose PIN is the PIN of this channel.
     */
    fun temporaryUnlockChannelsWithSamePin(channelId: String?) {
        val pin = getChannelItemByID(channelId)?.lockedPin ?: return
        channels.filter { it.lockedPin == pin && it.isLocked }.forEach { it.isTemporarilyUnlocked = true }
    }

    /**
     * The user's PIN opens every locked channel.
     */
    fun updateGlobalChannelPin(newPin: String) {
        channels.forEach { it.lockedPin = newPin }
    }

    fun getDefaultSettings(): DefaultSettings {
        return currentDefaults
    }

    /**
     * Programmes of known channels that are visible and not locked.
     */
    fun getVisibleAndUnlockedChannelsShows(epgs: List<EPG>): List<EPG> {
        return epgs.filter { epg ->
            getChannelItemByID(epg.chan_id)?.let { it.isVisible != false && !it.isLocked } ?: false
        }
    }

    fun getThumbForLive(chanId: String?, nowSec: Long): String {
        return getThumbnailUrl(chanId, nowSec)
    }

    fun getThumbForVod(chanId: String?, startSec: Long): String {
        return getThumbnailUrl(chanId, startSec)
    }

    /**
     * The backend's picture of a channel at a time: <base URL>/img/thumb/<channel id>/<seconds>.png
     */
    private fun getThumbnailUrl(chanId: String?, timeSec: Long): String {
        val baseUrl = SharedPreferencesHelper.getAppPrefs().getString("base_url", "") ?: ""
        return baseUrl.trimEnd('/') + "/img/thumb/" + chanId + "/" + timeSec + ".png"
    }
}
