/*
 * Shows EPG programmes as horizontal rows of cards in a Leanback rows fragment. The adapter and
 * row presenter selector are set in the init block, so createRow can add rows before the view
 * exists. A clicked card is compared with server time: a future programme toggles a reminder
 * through ReminderHelper, updating hasReminder and notifying onReminderChangeListener, and any
 * other programme starts playback at its start time. When the view is created, infoHeader is shown
 * and the first programme of the first row is published to selectedEpgListenerData.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.view.View

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.leanback.categories.selectedEpgListenerData
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.playEpg

abstract class AbstractEpgRowFragment : RowsSupportFragment() {
    /**
     * Shares the presenter selector set in init; createRow appends to it.
     */
    protected var mRowsAdapter: ArrayObjectAdapter
    var onReminderChangeListener: ((Boolean, EPG) -> Unit)? = null
    var infoHeader: EpgInfoTitleView? = null

    init {
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mRowsAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        onItemViewClickedListener =
            OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
                val epg = item as EPG
                // For example, with start 1000 and server time 900 the reminder branch runs; at
                // server time 1000 or later the programme plays.
                val currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSeconds()
                // Future programmes toggle a reminder, others start playback.
                if (epg.start > currentTimeInSeconds) {
                    activity?.let {
                        ReminderHelper.handleReminderClick(
                            epg, it,
                            { epg.hasReminder = true; onReminderChangeListener?.invoke(true, epg) },
                            { epg.hasReminder = false; onReminderChangeListener?.invoke(false, epg) }
                        )
                    }
                } else {
                    context?.let {
                        playEpg(it, epg.chan_id, epg.start)
                    }
                }
            }
    }

    fun createRow(title: String, list: List<EPG>, rowIndex: Long) {
        // Without an attached activity, no row is added.
        activity?.let { hostActivity ->
            val headerItem = HeaderItem(3338, title)
            val presenter = EpgCardPresenter("categories", hostActivity).apply {
                // Closing the menu from a card finishes the whole host activity.
                closeListener = object : EpgCardPresenter.ICloseMenu { override fun closeMenu() { hostActivity.finish() } }
            }

            val listRowAdapter = ArrayObjectAdapter(presenter)
            // The new adapter is empty, so inserting at 0 keeps the list order.
            listRowAdapter.addAll(0, list)

            ListRow(headerItem, listRowAdapter).apply {
                this.id = rowIndex
            }.also {
                mRowsAdapter.add(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (mRowsAdapter.size() != 0) {
            // The first row is cast to ListRow, which createRow always produces.
            val row = mRowsAdapter.get(0) as ListRow
            // An empty first row or a first item that is not an EPG leaves the selection
            // unchanged, while the info header is still shown.
            val epg = if (row.adapter.size() != 0) row.adapter[0] as? EPG else null

            infoHeader?.visibility = View.VISIBLE
            if (epg != null) {
                selectedEpgListenerData.value = epg
            }
        }
    }
}
