package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class IconHeaderPresenter(hasParentFocus: Boolean, selectedCategory: String) :
    IconHeaderItemPresenter(hasParentFocus = hasParentFocus, selectedCategory = selectedCategory) {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Item must be a PageRow or the cast throws; a PageRow whose header is not a
        // CategoriesItem is left unbound.
        val mAdapter = (item as PageRow).headerItem as? CategoriesItem ?: return

        val drawableId: Int? = CategoriesUtil.getCatDrawable(mAdapter.category)
        val name: String = mAdapter.name
        updateUI(viewHolder, drawableId, name, mAdapter.topOffset)
        // Selection is keyed by the category number turned into text.
        indicateSelection(mAdapter.category.toString(), viewHolder)
    }
}
