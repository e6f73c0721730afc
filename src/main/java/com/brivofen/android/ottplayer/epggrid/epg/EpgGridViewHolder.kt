/*
 * Renders one channel's row of programmes as a horizontal list inside the grid. On bind, the
 * holder either fills its inner SingleEpgAdapter and scrolls to the programme under the pointer
 * time, or shows an empty, restricted row. Scroll, selection and unlock events from the event bus
 * keep every live row in step. The holder and its inner adapter register with the bus in init, and
 * unregister must be called to remove both. It also removes the item holders that adapter made.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.views.MontserratTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EpgGridViewHolder(val view: View) : BaseViewHolder<EpgModel>(view) {
    private var channelEpgModel: EpgModel? = null
    private val epgData = ArrayList<SingleEpgModel>()

    init {
        view.findViewById<RecyclerView>(R.id.singleEpgRecycler).apply {
            layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            adapter = SingleEpgAdapter(epgData)
        }
        // Both the holder and its inner adapter subscribe, so scroll, selection and unlock events
        // reach every row and its items, until unregister.
        EventBus.getDefault().register(this)
        EventBus.getDefault().register(view.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter)
    }

    /**
     * The lock state is read again from the model's lambda on every bind, because it may have
     * changed since the model was built.
     */
    override fun onBind(model: EpgModel) {
        channelEpgModel = model
        model.gridVisibleIsLocked = model.isLocked()
        updateLockedPaidStatus(model.gridVisibleIsLocked, model.access)
        val epgItem = model.epgItem

        val epgAdapter = view.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter
        // Programmes appear only when the row has any, the channel is unlocked and access is not
        // 0. Otherwise the list is emptied so a recycled holder shows no programmes left over from
        // another channel.
        if (epgItem.isNotEmpty() && !model.gridVisibleIsLocked && model.access != 0) {
            loadEpgData(model, epgAdapter)
            showEpgs(model)
        } else {
            epgData.clear()
            epgAdapter.notifyDataSetChanged()
        }
    }

    override fun onUnbind() {
    }

    /**
     * Called when the grid goes: this holder, its inner adapter and the item holders that adapter
     * made leave the event bus.
     */
    fun unregister() {
        val epgAdapter = view.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter
        epgAdapter.unregisterHolders()
        EventBus.getDefault().unregister(epgAdapter)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Access 0 takes priority over the lock. A paid channel that is also locked shows the paid
     * text, and either state shows the restricted overlay.
     */
    private fun updateLockedPaidStatus(locked: Boolean, access: Int) {
        prepareEPGFieldsLockedPaidChannel(locked || access == 0)
        when {
            access == 0 -> view.findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = view.context.resources.getString(R.string.paid_channel)
            locked -> view.findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = view.context.resources.getString(R.string.locked_channel)
            else -> view.findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = ""
        }
    }

    /**
     * Fills the shared epgData list that the inner adapter was built with. The adapter's startTime
     * is set before notifyDataSetChanged so the rebound items see the new pointer time.
     */
    private fun loadEpgData(model: EpgModel, epgAdapter: SingleEpgAdapter) {
        epgData.clear()
        epgData.addAll(model.epgItem.map { epgItem ->
            SingleEpgModel(epgItem)
        })
        epgAdapter.startTime = model.startTime
        epgAdapter.notifyDataSetChanged()
    }

    /**
     * Finds the programme covering the pointer time and scrolls the row so that the pointer lands
     * at the right place within it. If no programme covers the pointer, index 0 is used.
     */
    private fun showEpgs(model: EpgModel) {
        val epgItems = model.epgItem
        val pointerTimestamp: Long = model.startTime

        // EPG start/stop are in seconds, the pointer time is in milliseconds
        var epgItemInPointer = 0
        epgItems.forEachIndexed { i, epg ->
            val startUnixTimestamp = epg.start * 1000
            // Subtracting 1 makes the end exclusive. A programme ending exactly at the pointer
            // does not match, and the one starting then does. If more than one matches, the last
            // wins.
            val endUnixTimestamp = epg.stop * 1000 - 1

            if (startUnixTimestamp <= pointerTimestamp && endUnixTimestamp >= pointerTimestamp) {
                epgItemInPointer = i
            }
        }

        var offset = 0
        val epgStartTimestamp = epgItems[epgItemInPointer].start
        if (epgStartTimestamp * 1000 < pointerTimestamp) {
            // The offset is the number of whole minutes since the programme start times the pixels
            // per minute, which is half_hour_width / 30. For example, a pointer at 10:15 in a
            // 10:00 programme with a 300px half hour gives 15 × 10 = 150px. The row then scrolls
            // that item 150px left of its start, so the pointer sits 15 minutes into it.
            offset = (((pointerTimestamp - epgStartTimestamp * 1000) / 60000).toInt() * (view.context.resources.getDimension(R.dimen.half_hour_width) / 30)).toInt()
        }

        (view.findViewById<RecyclerView>(R.id.singleEpgRecycler).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(epgItemInPointer, offset * -1)
    }

    private fun updateLockedStatus(isLocked: Boolean) {
        prepareEPGFieldsLockedPaidChannel(isLocked)
        view.findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = view.context.resources.getString(R.string.locked_channel)
    }

    /**
     * Background, overlay text and border all switch together on the same flag, so a restricted
     * row is uniformly covered.
     */
    private fun prepareEPGFieldsLockedPaidChannel(isRestricted: Boolean) {
        val epgTextViewVisibility = if (isRestricted) View.VISIBLE else View.GONE
        val borderViewVisibility = if (isRestricted) View.VISIBLE else View.GONE
        val backgroundColor = if (isRestricted) R.color.channel_holder_background else R.color.transparent

        view.setBackgroundColor(ContextCompat.getColor(view.context, backgroundColor))
        view.findViewById<MontserratTextView>(R.id.lockedChannelTextView).visibility = epgTextViewVisibility
        view.findViewById<View>(R.id.lockedBorder).visibility = borderViewVisibility
    }

    /**
     * Only rows that have been bound react. Setting startTime without notifying means items pick
     * up the new time when they are next bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent) {
        channelEpgModel?.let {
            val epgAdapter = view.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter
            epgAdapter.startTime = event.newStartTime
            // A day scroll re-finds the programme at the pointer, in a row that has programmes; a
            // normal scroll just moves the row by the same pixel delta.
            if (event.isDayScroll) {
                if (it.epgItem.isNotEmpty()) {
                    showEpgs(it)
                }
            } else {
                view.findViewById<RecyclerView>(R.id.singleEpgRecycler).scrollBy(event.scrollPixels, 0)
            }

        }
    }

    /**
     * Restyles the overlay text and border for the four combinations of this row being the
     * selected channel and the grid having focus. Only the selected row with focus gets the
     * selected border.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        channelEpgModel?.let {
            val sameChannel = event.channelId == it.chanId
            val gridHasFocus = event.hasFocus

            val epgTextColor: Int
            val border: Drawable?
            when {
                sameChannel && gridHasFocus -> {
                    epgTextColor = R.color.white
                    border = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border_selected)
                }
                sameChannel && !gridHasFocus -> {
                    epgTextColor = R.color.menu_icon_inactive
                    border = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border)
                }
                !sameChannel && gridHasFocus -> {
                    epgTextColor = R.color.epg_grid_inactive_color
                    border = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border)
                }
                else -> {
                    epgTextColor = R.color.menu_icon_fade_out
                    border = ContextCompat.getDrawable(view.context, R.drawable.single_epg_border)
                }
            }

            view.findViewById<MontserratTextView>(R.id.lockedChannelTextView).setTextColor(ContextCompat.getColor(view.context, epgTextColor))
            view.findViewById<View>(R.id.lockedBorder).background = border
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelUnlocked(event: UnlockChannelEvent) {
        // Re-evaluates the lock and access for this row. Only a row that has become viewable is
        // reloaded and scrolled. A row that stays restricted keeps its current list.
        channelEpgModel?.let { channelModel ->
            channelModel.gridVisibleIsLocked = channelModel.isLocked()
            updateLockedPaidStatus(channelModel.gridVisibleIsLocked, channelModel.access)

            val epgAdapter = view.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter

            if (channelModel.epgItem.isNotEmpty() && !channelModel.gridVisibleIsLocked && channelModel.access != 0) {
                loadEpgData(channelModel, epgAdapter)
                showEpgs(channelModel)
            }
        }
    }

    /**
     * Lets the parent adapter share one item pool across rows; it is called right after the holder
     * is created.
     */
    fun setViewPool(viewPool: RecyclerView.RecycledViewPool) {
        view.findViewById<RecyclerView>(R.id.singleEpgRecycler).setRecycledViewPool(viewPool)
    }

}
