/*
 * Picks a presenter for each list item from its Row type. It creates one presenter per type on
 * first use and caches it, so all later rows of that type share that instance. Anything that is
 * not a Row raises a RuntimeException.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row
import java.util.HashMap

class ChannelListPresenterSelector constructor(val context: Context?) : PresenterSelector() {

    private val presenters: HashMap<Row.Type, Presenter> = HashMap()

    override fun getPresenter(item: Any): Presenter {
      if (item is Row) {
        val row: Row = item
        var presenter: Presenter? = presenters[row.type]
        if (presenter == null) {
          // EPG_ROW has no branch of its own, so it gets an EmptyRowPresenter through else.
          presenter = when (row.type) {
            Row.Type.DATE_ROW -> DateTimePresenter(context)
            Row.Type.CHANNEL_ROW -> RowCardPresenter()
            Row.Type.EMPTY_ROW -> EmptyRowPresenter()
            else -> EmptyRowPresenter()
          }
        }
        presenters[row.type] = presenter
        return presenter
      } else {
        throw RuntimeException(
          String.format(
            "The PresenterSelector only supports data items of type '%s'",
            Row::class.java.name
          )
        )
      }
    }
}
