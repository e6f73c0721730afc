/*
 * Builds and binds focusable cards for EPG entries in leanback rows, sized and backed by a type
 * string ("categories", "mini_epg" or anything else). When a card is selected, it publishes the
 * card's EPG model and, after a two-second delay, starts horizontal scrolling of its title. A long
 * press of D-pad center closes the menu through closeListener and opens ChannelsMenuActivity with
 * the card's title. selectedEpg and titleScrollingRunnable are shared between beginScrolling and
 * clearTitleScrollingCallback, so a pending delayed call can be removed from the same title view
 * it was posted to.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.leanback.categories.selectedEpgListenerData
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.search.SearchActivity

class EpgCardPresenter(private val type: String, private var context: Context) :
    Presenter() {

    /**
     * Sizes are read once from resources at construction, so the context must already have
     * resources available.
     */
    private val typeCategoriesWidth =
        context.resources.getDimensionPixelSize(R.dimen.type_categories_width)
    private val typeCategoriesHeight =
        context.resources.getDimensionPixelSize(R.dimen.type_categories_height)
    private val typeMiniEpgWidth =
        context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_width)
    private val typeMiniEpgHeight =
        context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_height)

    /**
     * The last card that became selected; clearTitleScrollingCallback uses it to find the view
     * holding the pending runnable.
     */
    var selectedEpg: EpgCardView? = null
    var closeListener: ICloseMenu? = null

    // Kept so that the same instance can later be removed from the title view
    private var titleScrollingRunnable: Runnable? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        setBackground(parent)

        val epgCard = object : EpgCardView(context) {
            // Runs on both selection and deselection, so selectedEpgListenerData is reassigned
            // either way.
            override fun setSelected(selected: Boolean) {
                setSelectedBackground(selected)
                super.setSelected(selected)
                selectedEpgListenerData.value = epgModel
                beginScrolling(this)
            }
        }
        epgCard.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))

        // Holds the repeat count of the previous key event on this card, not of the current one.
        var repeatCount = 0
        epgCard.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && repeatCount > 0 && context !is SearchActivity) {
                epgCard.updateSearchIconVisibility(true)
                if (event.action == KeyEvent.ACTION_UP) {
                    repeatCount = 0
                    epgCard.updateSearchIconVisibility(false)
                    closeListener?.closeMenu()
                    val epgTitle = epgCard.titleView?.text.toString()
                    val intent = Intent(context, ChannelsMenuActivity::class.java)
                    intent.putExtra("epgTitle", epgTitle)
                    intent.putExtra("channels_menu_state", 2)
                    ContextCompat.startActivity(context, intent, null)
                    return@OnKeyListener true
                }
            }
            repeatCount = event.repeatCount
            // Returning false leaves the event to the default handling.
            false
        })
        epgCard.rootView?.layoutParams = getLayoutParams()
        epgCard.isFocusable = true
        epgCard.isFocusableInTouchMode = true
        epgCard.setSelectedBackground(false)
        return ViewHolder(epgCard)
    }

    private fun beginScrolling(epg: EpgCardView) {
        // Cancels any title scroll still pending on the previously selected card before this one
        // is handled.
        clearTitleScrollingCallback()
        epg.titleView?.setHorizontallyScrolling(false)
        // Only a selected card schedules scrolling. A deselected card is left with scrolling
        // turned off.
        if (epg.isSelected) {
            selectedEpg = epg
            epg.titleView?.let { titleView ->
                val runnable = Runnable { titleView.setHorizontallyScrolling(true) }
                titleScrollingRunnable = runnable
                titleView.postDelayed(runnable, 2000L)
            }
        }
    }

    fun clearTitleScrollingCallback() {
        val titleView = selectedEpg?.titleView
        titleView?.removeCallbacks(titleScrollingRunnable)
    }

    /**
     * Changes the parent row's background each time a holder is created.
     */
    private fun setBackground(parent: ViewGroup?) {
        when (type) {
            "mini_epg" -> parent?.background = ContextCompat.getDrawable(
                context,
                R.drawable.mini_epg_epgs_row_background
            )
            else -> {
                parent?.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            }
        }
    }

    /**
     * Any type other than "categories" falls back to the mini EPG size.
     */
    private fun getLayoutParams(): BaseCardView.LayoutParams {
        return when (type) {
            "categories" -> BaseCardView.LayoutParams(typeCategoriesWidth, typeCategoriesHeight)
            "mini_epg" -> BaseCardView.LayoutParams(typeMiniEpgWidth, typeMiniEpgHeight)
            else -> BaseCardView.LayoutParams(typeMiniEpgWidth, typeMiniEpgHeight)
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Items must be EPG, or the cast throws. Only the "categories" type passes true to update.
        val epg = item as EPG
        val cell = viewHolder?.view as EpgCardView
        cell.update(epg, type == "categories")
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder?.view as EpgCardView).clear()
    }

    interface ICloseMenu {
        fun closeMenu()
    }
}
