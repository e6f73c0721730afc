/*
 * Builds the programme rows of the EPG grid. Every row holder gets one shared recycled view pool
 * and is remembered, so unregisterHolders can take all of them off the event bus when the grid is
 * torn down.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class EpgGridAdapter(data: List<EpgModel>):
        BaseEpgGridAdapter<EpgModel>(data) {

    /**
     * One pool for every row's inner RecyclerView, so programme item views can be reused across
     * channel rows instead of being inflated per row.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    /**
     * Every row holder made here, so they can leave the event bus when the grid goes.
     */
    private val holders = ArrayList<EpgGridViewHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<EpgModel> {
        return EpgGridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_epg, parent, false)).apply {
            setViewPool(viewPool)
            holders.add(this)
        }
    }

    fun unregisterHolders() {
        holders.forEach { it.unregister() }
    }
}
