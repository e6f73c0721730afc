/*
 * Shows channel categories as Leanback page rows, with an added all-categories entry first, and
 * builds a channel list fragment for the chosen row. getCategories fills rowsAdapter from
 * ChannelController and then starts the entrance transition that setupUi prepared. The selected
 * row index is shared with ChannelController: onViewCreated restores it, onStop writes it back,
 * and getHeaderPresenter reads it to mark the selected header.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuTitleView
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.utils.CategoriesUtil

import org.greenrobot.eventbus.EventBus

class ChannelsListBrowseFragment : AbstractBrowseFragment(),
    BrowseSupportFragment.MainFragmentAdapterProvider {

    private var categoriesList: MutableList<ChannelCategoryWrapper> = mutableListOf()

    /**
     * The stored category index picks the id to mark as selected; a negative index or one past the
     * end, such as 5 with four categories, falls back to an empty id.
     */
    override fun getHeaderPresenter(item: Row, focused: Boolean): IconHeaderItemPresenter {
        val channelCategoryPosition = ChannelController.channelCategoryPosition

        return IconHeaderItemPresenter(
            hasParentFocus = focused,
            selectedCategory = if (channelCategoryPosition < 0 || channelCategoryPosition >= categoriesList.size) ""
            else categoriesList[channelCategoryPosition].categoryId
        )
    }

    override fun getFragmentFactory() = PageRowFragmentFactory()

    override fun getCategoryDrawableId(currentPosition: Int): Int? {
        val currentCategoryId = getCurrentCategoryId(currentPosition, rowsAdapter)
        return CategoriesUtil.getChannelsCategoriesDrawable(currentCategoryId)
    }

    /**
     * The category id comes from the header's imageId, set by createRows. Rows must be PageRows
     * with CategoriesHeaderItem headers, or the casts throw.
     */
    private fun getCurrentCategoryId(currentPosition: Int, rowsAdapter: ArrayObjectAdapter): String {
        if (selectedPosition < 0 || rowsAdapter.size() == 0) return ""
        val row = rowsAdapter[currentPosition] as PageRow
        val categoriesHeaderItem = row.headerItem as CategoriesHeaderItem
        return categoriesHeaderItem.imageId
    }

    override fun setupUi() {
        prepareEntranceTransition()

        enableMainFragmentScaling(true)

        val color = ContextCompat.getColor(requireContext(), R.color.transparent)
        setSearchAffordanceColor(color)
    }

    /**
     * Header ids count up from 0 in list order, so each id equals its row position: [All, News,
     * Sports] get ids 0, 1, 2. A null list adds no rows.
     */
    private fun createRows(categoriesList: List<ChannelCategoryWrapper>?) {
        var i: Long = 0
        categoriesList?.forEach { category ->
            val title = category.name
            val id = category.categoryId
            val header = CategoriesHeaderItem(i, title, id)
            rowsAdapter.add(PageRow(header))
            i++
        }
    }

    /**
     * Returns early once detached, because getString needs a host. The inserted entry becomes row
     * 0, so every stored position counts it first.
     */
    override fun getCategories() {
        if (!isAdded) return
        categoriesList = ChannelController.categories
        val allCategories = ChannelCategoryWrapper().apply {
            name = getString(R.string.all_categories_text)
            categoryId = CategoriesUtil.CAT_ALL
        }
        categoriesList.add(0, allCategories)
        // Setup fragment
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows(categoriesList)
        adapter = rowsAdapter
        // Paired with prepareEntranceTransition in setupUi, so the transition runs only once rows
        // exist.
        startEntranceTransition()
        TraceHelper.stopTrace("Channel List : all categories")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedPosition = ChannelController.channelCategoryPosition
    }

    override fun onStop() {
        super.onStop()
        // A negative position is not saved, which keeps the index already stored in
        // ChannelController.
        if (selectedPosition < 0) return
        ChannelController.channelCategoryPosition = selectedPosition
    }

    inner class PageRowFragmentFactory : FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any): Fragment? {
            val category = (rowObj as PageRow).headerItem as CategoriesHeaderItem
            // The imageId string must parse as a Long, or toLong throws NumberFormatException.
            val id = category.imageId.toLong()
            val args = Bundle()
            args.putLong("category_id", id)
            val channelListFragmentMain = ChannelListBrowseMainFragment()
            channelListFragmentMain.arguments = args

            // rowTitle is a fragment property that the listener below reads when it runs, so the
            // listener uses the most recently created row's name.
            rowObj.headerItem?.name?.let {
                rowTitle = it
            }

            // on each fragment update the clock
            EventBus.getDefault().post(HandleClockEvent(0))
            channelListFragmentMain.setDividerVisibility(true)
            // Forwards "/ " plus the row title, the child title and a space: rowTitle "News" with
            // newTitle " / Sport" gives "/ News / Sport ". A non-empty child title hides the clock
            // and an empty one shows it. The parent must be a MainMenuBrowseFragment, or the cast
            // throws.
            channelListFragmentMain.onTitleChangedListener = { newTitle: String ->
                onTitleChangedListener?.invoke("/ $rowTitle$newTitle ")

                if (newTitle.isNotEmpty()) {
                    // disable clock view while an inner title is shown
                    val titleView = (parentFragment as MainMenuBrowseFragment).getTitleView()
                    (titleView as? MainMenuTitleView)?.toggleClock(false)
                } else {
                    val titleView =
                        (parentFragment as MainMenuBrowseFragment).getTitleView()
                    (titleView as? MainMenuTitleView)?.toggleClock(true)
                }
            }
            return channelListFragmentMain
        }
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> =
        BrowseSupportFragment.MainFragmentAdapter(this)

    companion object {
        @JvmStatic
        val DEFAULT_SELECTED_POSITION = 0
    }
}
