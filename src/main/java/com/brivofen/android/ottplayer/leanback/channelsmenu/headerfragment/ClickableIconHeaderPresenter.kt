/*
 * Binds icon header rows as its parent does, and also makes each row clickable, posting the row's
 * category key on the default EventBus.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.view.View

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter

import org.greenrobot.eventbus.EventBus

class ClickableIconHeaderPresenter(showIcons: Boolean = true) : IconHeaderItemPresenter(showIcons) {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        super.onBindViewHolder(viewHolder, item)
        val row = item as PageRow
        val headerItem = row.headerItem as CategoriesHeaderItem
        // Each bind replaces the listener, so the posted key follows the row most recently bound
        // to this holder.
        setOnClickListener(viewHolder, View.OnClickListener {
                val event = HeaderItemClickedEvent(headerItemCategory = headerItem.imageId)
                EventBus.getDefault().post(event)
        })
    }
}
