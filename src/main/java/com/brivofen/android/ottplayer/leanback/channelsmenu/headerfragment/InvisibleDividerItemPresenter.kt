/*
 * Binds divider rows as invisible, unfocusable placeholders: View.INVISIBLE keeps their layout
 * space, and turning off focus stops D-pad navigation from landing on them.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.view.View

import androidx.leanback.widget.DividerPresenter
import androidx.leanback.widget.Presenter

class InvisibleDividerItemPresenter: DividerPresenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val rowView = viewHolder.view
        rowView.isFocusable = false
        rowView.visibility = View.INVISIBLE
    }
}
