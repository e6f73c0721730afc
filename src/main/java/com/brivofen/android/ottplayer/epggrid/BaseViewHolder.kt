/*
 * Declares the bind and unbind hooks an adapter calls on each holder.
 */
package com.brivofen.android.ottplayer.epggrid

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<M>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun onBind(model: M)
    abstract fun onUnbind()
}
