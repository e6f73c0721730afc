/*
 * Binds a category header: takes the CategoriesItem from a PageRow, looks up its icon by category
 * code and passes icon, name and top offset to the inherited updateUI, then marks selection.
 */
package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class IconHeaderPresenter(hasParentFocus: Boolean, selectedCategory: String) :
    IconHeaderItemPresenter(hasParentFocus = hasParentFocus, selectedCategory = selectedCategory) {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // A non-PageRow item fails the cast, and a header that is not a CategoriesItem returns
        // here with the view untouched.
        val categoriesItem = (item as PageRow).headerItem as? CategoriesItem ?: return

        val drawableId: Int? = CategoriesUtil.getCatDrawable(categoriesItem.category)
        val name: String = categoriesItem.name
        updateUI(viewHolder, drawableId, name, categoriesItem.topOffset)
        indicateSelection(categoriesItem.category.toString(), viewHolder)
    }
}
