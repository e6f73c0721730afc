/*
 * Adapter for the programmes inside a single channel row. It stamps the current pointer time onto
 * each holder before the base class binds it. It also remembers the latest selection event, which
 * it hands to holders when they are created. Each created holder is tracked so that
 * unregisterHolders can remove it from the event bus.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SingleEpgAdapter(data: List<SingleEpgModel>):
        BaseEpgGridAdapter<SingleEpgModel>(data) {

    /**
     * Pointer time in milliseconds, set by the row holder; null until first set.
     */
    var startTime: Long? = null
    private var focusedEpg: EpgSelectedEvent? = null
    /**
     * Every holder made here; each registers with the event bus itself and leaves it in
     * unregisterHolders.
     */
    private val holders = ArrayList<SingleEpgViewHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<SingleEpgModel> {
        return SingleEpgViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_single_epg, parent, false)).apply {
            // Only the selection event known at creation time is passed in. Later events reach
            // holders through their own subscription.
            focusedEpg = this@SingleEpgAdapter.focusedEpg
            holders.add(this)
        }
    }

    fun unregisterHolders() {
        holders.forEach { EventBus.getDefault().unregister(it) }
    }

    /**
     * startTime is assigned before super binds, so the holder already has the current pointer time
     * while its model is applied.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<in SingleEpgModel>, position: Int) {
        (holder as SingleEpgViewHolder).startTime = startTime
        super.onBindViewHolder(holder, position)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        focusedEpg = event
    }

}
