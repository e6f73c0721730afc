/*
 * Renders section rows as plain text titles in the header list. Each view is inflated from the
 * title layout at full opacity. Each bind then picks the label's size and color from the header
 * item's id and writes the name, color and size.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.SectionRow

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.views.MontserratTextView

class TitleHeaderItemPresenter: RowHeaderPresenter()
{
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder
    {
        //Set up the main view of the title header item
        val inflater: LayoutInflater = parent.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        val rowRootView = inflater.inflate(R.layout.title_header_item, null)
        rowRootView.alpha = 1.0f

        return ViewHolder(rowRootView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?)
    {
        // This throws ClassCastException if the adapter routes any row other than a SectionRow to
        // this presenter.
        val sectionItem = item as SectionRow
        var headerTextSize: Float

        //Set up the header row views
        val header = sectionItem.headerItem
        val rowRootView = viewHolder.view
        val labelView = rowRootView.findViewById<MontserratTextView>(R.id.headerLabelTitleHeader)
        var headerColor: Int

        // Only id 3338 gets the white title style at title size; any other id, for example 1,
        // falls through to the smaller info style.
        if(header.id == 3338L) {
            headerTextSize = rowRootView.resources.getDimension(R.dimen.title_header_item_text_size)
            headerColor = ContextCompat.getColor(rowRootView.context, R.color.white)
        }
        else {
            headerTextSize = rowRootView.resources.getDimension(R.dimen.info_header_item_text_size)
            headerColor = ContextCompat.getColor(rowRootView.context, R.color.info_header_color)
        }

        labelView.text = header.name
        labelView.setTextColor(headerColor)
        // COMPLEX_UNIT_PX is required because getDimension already returns pixels, and the default
        // sp unit would scale the value a second time.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
    }
}
