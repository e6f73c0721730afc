/*
 * Shows every channel from ChannelController as settings cards in a ten-column leanback grid, and
 * a subclass picks which per-channel setting the cards show through holderType. The adapter copies
 * holderType when init creates it and stamps that value on each holder it builds. Card clicks go
 * to channelSettingsCardListener, if one is set, with the clicked card view.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem

abstract class AbstractChannelSettingsGridView(context: Context) : VerticalGridView(context) {

    /**
     * Read once when the grid is built; the adapter indexes this list directly, and a null list
     * gives an empty grid.
     */
    val channelList: ArrayList<ChannelItem>? = ChannelController.getChannelsList()
    protected var baseAdapter: ChannelSettingsAdapter? = null

    var channelSettingsCardListener: ChannelSettingsCardListener? = null

    abstract val holderType: Int

    interface ChannelSettingsCardListener {
        fun onClickChannelSettings(view: View)
    }
    init {
        setNumColumns(10)
        setItemSpacing(20)
        verticalSpacing = 30

        baseAdapter = ChannelSettingsAdapter()

        adapter = baseAdapter
    }

    inner class ChannelSettingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val cardView: ChannelSettingsCardView = view as ChannelSettingsCardView
        var type: Int = 0

        /**
         * A missing visibility value shows as visible and a missing lock state as unlocked. Logo
         * and name are set for every type, and a type outside 1 to 3 sets only those two.
         */
        fun update(channelItem: ChannelItem) {
            // 1 - channel number, 2 - visibility, 3 - locked state
            when (type) {
                1 -> cardView.setChannelNumber(channelItem.channelNumber.toString())
                2 -> cardView.setChannelVisibility(channelItem.isVisible ?: true)
                3 -> cardView.setChannelLockedState(channelItem.isLocked ?: false)
            }

            cardView.setChannelLogo(channelItem.images)
            cardView.setChannelName(channelItem.name)
        }
    }

    inner class ChannelSettingsAdapter : RecyclerView.Adapter<ChannelSettingsViewHolder>() {
        var holderType: Int = this@AbstractChannelSettingsGridView.holderType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelSettingsViewHolder {
            // Each card is created in code rather than inflated, and its click listener reads the
            // current channelSettingsCardListener at click time, so setting the listener after the
            // grid is built still works.
            val view = ChannelSettingsCardView(context)

            view.setOnClickListener {
                channelSettingsCardListener?.onClickChannelSettings(view)
            }

            val holder = ChannelSettingsViewHolder(view)
            holder.type = holderType

            return holder
        }

        override fun onBindViewHolder(holder: ChannelSettingsViewHolder, position: Int) {
            channelList?.let { holder.update(it[position]) }
        }

        override fun getItemCount(): Int {
            return channelList?.size ?: 0
        }
    }
}
