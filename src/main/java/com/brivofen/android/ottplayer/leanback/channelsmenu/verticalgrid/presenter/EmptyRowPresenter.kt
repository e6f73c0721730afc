/*
 * Presenter whose views are blank, non-focusable Views with the collapsed channel row's height.
 * They fill space below the list. Binding and unbinding do nothing, because no item data is shown.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

/**
 * Padding row below the channels: an empty, non-focusable view of a collapsed row's height.
 */
class EmptyRowPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val view = View(parent?.context)
        // With a null parent the height falls back to 0.
        val height = parent?.resources?.getDimensionPixelSize(R.dimen.channel_list_not_selected_size) ?: 0
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        // Not focusable, so D-pad navigation passes over the filler.
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) = Unit

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) = Unit
}
