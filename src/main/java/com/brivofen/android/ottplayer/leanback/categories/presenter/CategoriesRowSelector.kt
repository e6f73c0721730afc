/*
 * Gives every row the same list-row presenter, whatever the item. The presenter is built on first
 * request, with the default select effect and shadows turned off and a custom header layout, and
 * is then cached under "list_row" so later calls reuse it.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowHeaderPresenter

import com.brivofen.android.ottplayer.R

class CategoriesRowSelector : PresenterSelector() {

    /**
     * Holds only the single "list_row" entry, which is filled on the first getPresenter call.
     */
    private val presenters = HashMap<String, Presenter>()

    override fun getPresenter(item: Any): Presenter = getListRowPresenter()

    private fun getListRowPresenter(): Presenter =
        presenters["list_row"] ?: object : ListRowPresenter(0, false) {
            override fun isUsingDefaultListSelectEffect(): Boolean = false
        }.apply {
            shadowEnabled = false
            headerPresenter = object : RowHeaderPresenter(R.layout.lb_row_header_categories) {}
            presenters["list_row"] = this
        }
}
