/*
 * Binds each item of a fixed list to a view holder by position, and tells the holder to unbind
 * when its view leaves the window.
 */
package com.brivofen.android.ottplayer.epggrid

import androidx.recyclerview.widget.RecyclerView

abstract class BaseEpgGridAdapter<M>(val data: List<M>) : RecyclerView.Adapter<BaseViewHolder<in M>>() {

    override fun onBindViewHolder(holder: BaseViewHolder<in M>, position: Int) {
        holder.onBind(data[position])
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder<in M>) {
        super.onViewDetachedFromWindow(holder)
        // Runs after the superclass call, so holder cleanup follows the default detach handling.
        holder.onUnbind()
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
