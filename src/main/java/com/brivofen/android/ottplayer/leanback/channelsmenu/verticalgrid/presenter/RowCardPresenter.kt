/*
 * Binds ChannelItemRow items to RowCardView cards in a Leanback grid. onBindViewHolder fills in
 * the channel name, logo, number and HD marker, then picks one of three states: locked, no access,
 * or EPG. The locked and no-access states blank every EPG field and show an overlay drawable. The
 * EPG state splits the programme list into a current slot and a next slot. Cards are recycled, so
 * each path writes the fields it owns, and onUnbindViewHolder clears the EPG text, the reminder
 * marker and the handler before reuse.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow

class RowCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val cardView = RowCardView(parent!!.context)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val itemRow = item as ChannelItemRow
        val imageCardView = viewHolder?.view as RowCardView

        // Update channel info
        updateChannelInfo(imageCardView, itemRow)

        // Handle HD indicator
        imageCardView.setHDMarkerVisibility(itemRow.isHD)

        // Handle locking status
        if (itemRow.isLocked.invoke() == true) {
            // The lock check comes first, so a locked channel shows the lock drawable even when
            // access is 0. isLocked is a function, so its answer is read fresh on each bind.
            handleLockedChannel(imageCardView)
        } else {
            // Check if the user has access to the channel
            if (itemRow.access == 0) {
                // An access value of 0 shows the paid_channel overlay instead of programme data.
                handleNoAccessChannel(imageCardView)
            } else {
                // Update EPG data
                imageCardView.shouldShowProgressBar = true
                // The progress bar is switched back on here because the locked, no-access and
                // missing-EPG paths all turn it off on this recycled card.
                updateEpgInfo(imageCardView, itemRow.epgList)
            }
        }
    }


    /**
     * Matches handleLockedChannel except for the overlay drawable.
     */
    private fun handleNoAccessChannel(imageCardView: RowCardView) {
        imageCardView.setCurrentEpgTitle("")
        imageCardView.setNextEpgTitle("")
        imageCardView.shouldShowProgressBar = false
        clearEpgInfoFields(imageCardView)
        imageCardView.setReducedAccess(R.drawable.paid_channel)
    }




    private fun updateChannelInfo(imageCardView: RowCardView, item: ChannelItemRow) {
        imageCardView.channelId = (item.channelId ?: "")
        imageCardView.setChannelLogo(item.channelLogo)
        imageCardView.setChannelName(item.channelName)
        imageCardView.setChannelNumber((item.channelNumber).toString())
    }


    private fun updateEpgInfo(view: RowCardView?, epgList: List<EpgDbModel>?) {
        var nextLoaded = false
        epgList?.forEach { epg ->
            val start = epg.start * 1000
            val end = epg.stop * 1000

            val startTime = FormatterHelper.formatTime(start)
            val endTime = FormatterHelper.formatTime(end)

            val time = String.format(" %s - %s", startTime, endTime)

            // Every entry whose start is already past counts as current, and the last one in list
            // order is what the current slot shows. The first entry still to come fills the next
            // slot.
            if (isEpgCurrent(start)) {
                loadCurrentEpg(view, time, epg)
                return@forEach
            }

            // Example: if A and B have already started and C and D are still ahead, the current
            // slot is written for A and then overwritten by B, and only C reaches the next slot.
            // If every entry has started, the next slot is not written on this bind.
            if (!nextLoaded) loadNextEpgInfo(view, time, epg)
            nextLoaded = true
        }

        // This check runs after the loop, so only a null or empty list shows the no_info layout.
        if (epgList == null || epgList.isEmpty()) {
            loadMissingEpgLayout(view)
        }
    }

    private fun loadMissingEpgLayout(rootView: RowCardView?) {
        rootView?.setCurrentEpgTitle(rootView.resources.getString(R.string.no_info))

        rootView?.setNextEpgTitle(rootView.resources.getString(R.string.no_info))

        rootView?.shouldShowProgressBar = false

        clearEpgInfoFields(rootView)

        rootView?.setReducedAccess(R.drawable.no_info)
    }

    private fun handleLockedChannel(rootView: RowCardView?) {
        rootView?.setCurrentEpgTitle("")
        rootView?.setNextEpgTitle("")
        rootView?.shouldShowProgressBar = false

        clearEpgInfoFields(rootView)

        rootView?.setReducedAccess(R.drawable.locked_channel)
    }


    /**
     * Used by the locked, no-access, missing-EPG and unbind paths. Titles are not touched here, so
     * each caller sets them itself.
     */
    private fun clearEpgInfoFields(rootView: RowCardView?) {
        rootView?.setCurrentEpgTime("")
        rootView?.setNextEpgTime("")
        rootView?.setCurrentEpgDescription("")
        rootView?.setCurrentEpgCategory("")
        rootView?.setNextEpgCategory("")
        rootView?.setNextEpgDescription("")
        //reset thumb
        rootView?.setCurrentEpgThumb(null)
    }

    private fun loadCurrentEpg(rootView: RowCardView?, time: String, epgItem: EpgDbModel) {
        rootView?.setCurrentEpgTime(time)
        rootView?.setCurrentEpgTitle(epgItem.title)
        rootView?.setCurrentEpgDescription(epgItem.shortSummary)

        // Up to three categories are joined after majorCategory. For example, Film with Drama,
        // Crime, Thriller and War gives "Film | Drama • Crime • Thriller". A null or empty list
        // shows majorCategory alone.
        val accessedCategories = epgItem.categories?.take(3)
        val joinedCategoriesString = accessedCategories?.joinToString(" • ")

        if (joinedCategoriesString.isNullOrEmpty()) {
            rootView?.setCurrentEpgCategory(epgItem.majorCategory)
        } else {
            rootView?.setCurrentEpgCategory("${epgItem.majorCategory} | $joinedCategoriesString")
        }

        val start = epgItem.start
        val end = epgItem.stop

        val durationInSeconds = (end - start).toInt()

        // Progress is worked out in seconds. With start 1000, stop 4600 and a server time of 2800,
        // the card gets an elapsed time of 1800 out of a duration of 3600.
        val elapsedTime = (ServerTimeHelper.getCurrentTimeInSeconds() - start).toInt()

        rootView?.setEpgProgress(elapsedTime, durationInSeconds)

        rootView?.setCurrentEpgThumb(mapEpgDbModel(epgItem))


    }


    private fun loadNextEpgInfo(rootView: RowCardView?, time: String?, epgItem: EpgDbModel?) {
        rootView?.setNextEpgTime(time)
        rootView?.setNextEpgTitle(epgItem?.title)

        // The next slot shows only the first category, giving "majorCategory | first".
        val accessedCategories = epgItem?.categories?.take(1)
        val joinedCategoriesString = accessedCategories?.joinToString(" • ")

        if (joinedCategoriesString.isNullOrEmpty()) {
            rootView?.setNextEpgCategory(epgItem?.majorCategory)
        } else {
            rootView?.setNextEpgCategory("${epgItem?.majorCategory} | $joinedCategoriesString")
        }

        // The next slot's description comes from vendorSubtitle, not from shortSummary as in the
        // current slot.
        rootView?.setNextEpgDescription(epgItem?.vendorSubtitle)

        // The reminder marker is shown only when the next programme has hasReminder set.
        rootView?.setNotificationVisibility(if (!epgItem?.hasReminder!!) View.GONE else View.VISIBLE)
    }




    private fun isEpgCurrent(start: Long): Boolean {
        val currentTime = ServerTimeHelper.getCurrentTime()
        return start < currentTime
    }


    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val imageCardView = viewHolder?.view as RowCardView

        // Cards are recycled, so EPG fields, titles and the reminder marker are cleared to keep a
        // reused card from showing the previous channel's programme.
        clearEpgInfoFields(imageCardView)
        imageCardView.setCurrentEpgTitle("")
        imageCardView.setNextEpgTitle("")
        imageCardView.setNotificationVisibility(View.GONE)
        imageCardView.clearHandler()
    }

}
