/*
 * Reads sorted programmes for a list of channels from the database on a background thread and
 * fills gaps between consecutive programmes with placeholder entries. Back on the main thread, it
 * turns each channel's list into a grid row on the fragment. Along the way it reads and updates
 * the fragment's shared state: the row list, the overall first and last times, and the focus
 * indices. When a channel extends the overall time range, every row is widened to match it.
 */
package com.brivofen.android.ottplayer.epggrid

import android.os.AsyncTask

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem

class GetDbEpgsTask(
        val fragment: EpgGridFragment,
        private val channelsList: List<ChannelItem>,
        private val loadInTheBeginning: Boolean,
        private val adapter: RecyclerView.Adapter<*>?,
        private val onLoadFinished: (() -> Unit)?
) : AsyncTask<Void?, Void?, Map<String, List<EpgDbModel>>>() {


    override fun doInBackground(vararg params: Void?): Map<String, List<EpgDbModel>> {
        // If the fragment is no longer attached to a context, the task yields an empty map, and
        // onPostExecute then changes nothing.
        val context = fragment.context ?: return emptyMap()
        val dbManager = DBManager.getInstance(context)
        val channelIds: MutableList<String?> = ArrayList()
        for (channel in channelsList) {
            val id = channel.id
            if (id != null) {
                channelIds.add(id)
            }
        }
        // Channels with a null id are left out of the query, so they get no row.
        val map = dbManager.getSortedEpgsAsc(channelIds, ServerTimeHelper.getCurrentTimeInSeconds())

        //append empty epgs
        if (!fragment.isAdded && fragment.activity == null) {
            // This bails out only when the fragment is both not added and without an activity.
            return HashMap()
        }

        for (channel in map.values) {
            if (channel.size > 1) {
                // From the end, so a filler inserted at i leaves the pairs still to check in place.
                for (i in channel.size - 1 downTo 1) {
                    val prevEpg = channel[i - 1]
                    val epg = channel[i]
                    // A gap of more than 10 between one programme's stop and the next start gets a
                    // no-info filler spanning it. For example, a stop of 1000 and a start of 1011
                    // adds a filler, while 1010 does not.
                    if (epg.start - prevEpg.stop > 10) {
                        channel.add(i, EpgDbModel(epg.start, "", fragment.context?.applicationContext?.getString(R.string.no_info), prevEpg.stop, prevEpg.channelName, prevEpg.channelId, null, prevEpg.valid, null, null, null, null, null, null, null, null, null, null, null, null))
                    }
                }
            }
        }

        return map
    }

    override fun onPostExecute(result: Map<String, List<EpgDbModel>>?) {
        super.onPostExecute(result)
        // onPostExecute runs on the main thread and returns early if the fragment has been
        // detached while the query ran.
        if (result == null || fragment.activity == null || !fragment.isAdded) {
            return
        }
        // An empty result adds no rows and skips both onLoadFinished and the scroll.
        if (result.isNotEmpty()) {
            val channelIds: MutableList<String> = ArrayList()
            for (channel in channelsList) {
                val id = channel.id
                if (id != null) {
                    channelIds.add(id)
                }
            }

            // Rows follow the order of channelsList, not of the map. Channels missing from the
            // result get no row.
            for (id in channelIds) {
                val epgsForChannelDb = result[id]
                if (epgsForChannelDb != null) {
                    val epgs = mapEpgDbModel(epgsForChannelDb).toMutableList()


                    if (epgs.isNotEmpty()) {
                        val first = epgs.first()
                        val last = epgs.last()

                        fragment.addGeneratedEpgs(first, epgs, last)

                        val start = first.start
                        var updateTimeRange = false

                        // A firstEpgStartTime of 0 means it is not set yet. For example, with the
                        // range 2000–5000, a channel spanning 1500–4000 moves the start to 1500
                        // and triggers a realignment of all rows.
                        if (fragment.firstEpgStartTime == 0L || fragment.firstEpgStartTime > start) {
                            fragment.firstEpgStartTime = start
                            updateTimeRange = true
                        }

                        val end = last.stop
                        if (end > fragment.lastEpgEndTime) {
                            fragment.lastEpgEndTime = end
                            updateTimeRange = true
                        }

                        if (updateTimeRange) {
                            fragment.ensureEqualTimeRange(fragment.epgGridInfoList, fragment.firstEpgStartTime, fragment.lastEpgEndTime)
                            fragment.ensureTimeRanges(fragment.firstEpgStartTime, fragment.lastEpgEndTime)
                        }
                    }
                    // This runs for every channel, even when the range did not change, so each new
                    // row covers the full shared range.
                    fragment.addMissingTimeRange(epgs, fragment.firstEpgStartTime, fragment.lastEpgEndTime)
                    fragment.ensureTimeRanges(fragment.firstEpgStartTime, fragment.lastEpgEndTime)

                    val channel = channelsList.firstOrNull { it.id == id }
                    if (loadInTheBeginning) {
                        // Each channel is inserted at row 0, so with several channels the last one
                        // ends up on top. The focus and channel indices shift by one so they keep
                        // pointing at the same row.
                        fragment.epgGridInfoList.add(0, EpgModel(epgs, fragment.firstShownTimestamp, id, InitialAccessCheck(channel), channel?.access ?: 0))
                        adapter?.notifyItemInserted(0)
                        fragment.currentFocusPosition += 1
                        fragment.currentChannelIndex += 1
                    } else {
                        fragment.epgGridInfoList.add(EpgModel(epgs, fragment.firstShownTimestamp, id, AccessCheck(channel), channel?.access ?: 0))
                        adapter?.notifyItemInserted(fragment.epgGridInfoList.size - 1)
                    }

                    if (id == (fragment.currentChannelId ?: "")) {
                        // For the launching channel, focus goes to the programme flagged current,
                        // or to the first one when none is flagged.
                        fragment.currentEpgIndex = epgs.indexOfFirst { it.isCurrent }
                        if (fragment.currentEpgIndex < 0) {
                            fragment.currentEpgIndex = 0
                        }
                    }

                }
            }

            onLoadFinished?.invoke()

            val timeStamp = fragment.currentEpgStartTime
            if (timeStamp != null) {
                // The scroll is posted to run 50 ms later, after this method and onLoadFinished
                // have returned.
                fragment.handler.postDelayed(ScrollToEpgRunnable(this, timeStamp), 50)
            }
        }
    }
}
