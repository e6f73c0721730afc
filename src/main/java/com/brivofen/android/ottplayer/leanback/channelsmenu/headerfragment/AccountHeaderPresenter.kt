/*
 * Makes the account header row's label larger and scrolling, on top of the icon, label and padding
 * setup it inherits from the icon header presenter.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.R

class AccountHeaderPresenter(showIcons: Boolean = true) : IconHeaderItemPresenter(showIcons = showIcons) {

    override fun updateUI(viewHolder: Presenter.ViewHolder, imageId: Int?, name: String, topOffset: Int) {
        // This must run first, because the base sets the standard label size, which the lines
        // below then replace.
        super.updateUI(viewHolder, imageId, name, topOffset)
        val rowView = viewHolder.view
        val accountTitle = rowView.findViewById<TextView>(R.id.headerLabel)

       accountTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.view.resources.getDimension(R.dimen.account_title_text_size))
       accountTitle.ellipsize = TextUtils.TruncateAt.MARQUEE
       accountTitle.isSingleLine = true
    }
}
