/*
 * Supplies the channel column's view holders, inflating each row from the grid channel layout;
 * everything else is left to the shared base adapter.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class ChannelsGridAdapter(data: List<ChannelGridModel>):
        BaseEpgGridAdapter<ChannelGridModel>(data) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ChannelGridModel> {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return ChannelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_grid_channel, parent, false))
    }

}
