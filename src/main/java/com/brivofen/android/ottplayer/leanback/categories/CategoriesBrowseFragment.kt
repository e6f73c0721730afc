/*
 * Fetches the category list from the REST backend, sorts it by position, puts a synthetic "My
 * shows" category first and shows one page row per category. When leanback asks for a page, the
 * nested factory reuses a CategoryRowsFragment per category id from fragmentMap or builds and
 * caches a new one. The selected row is read from ChannelController.categoryPosition when the view
 * is created and written back there on detach, and the fragment cache is cleared on detach too.
 * Rows only appear after the network callback succeeds, which also starts the entrance transition
 * prepared in setupUi.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment.FragmentFactory
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapter
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapterProvider
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row

import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.header.CategoriesItem
import com.brivofen.android.ottplayer.leanback.categories.header.IconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

class CategoriesBrowseFragment : AbstractBrowseFragment(), MainFragmentAdapterProvider {

    private lateinit var categories: MutableList<Category>
    /**
     * Cache of page fragments keyed by category id; the same instance is handed to every factory,
     * so cached pages survive a new factory but not a detach.
     */
    private lateinit var fragmentMap: HashMap<Int, CategoryRowsFragment>

    init {
        categories = mutableListOf()
        fragmentMap = hashMapOf()
    }

    override fun getFragmentFactory(): FragmentFactory<Fragment> {
        // Each call builds a new factory with its own empty CategoriesEpgHolder, which is shared
        // by the fragments that factory creates.
        return PageRowFragmentFactory(CategoriesEpgHolder(HashMap()), fragmentMap)
    }

    override fun getMainFragmentAdapter(): MainFragmentAdapter<Fragment> {
        return MainFragmentAdapter(this)
    }

    override fun getHeaderPresenter(item: Row, focused: Boolean): IconHeaderItemPresenter {
        // The header id comes from the stored category position, not from the given row; before
        // categories load the list is empty, so the id is an empty string.
        val resId = if (ChannelController.categoryPosition in categories.indices) {
            categories[ChannelController.categoryPosition].id.toString()
        } else ""
        return IconHeaderPresenter(focused, resId)
    }

    override fun getCategoryDrawableId(currentPosition: Int): Int? {
        // Returns null for a position whose row is not a PageRow; the header cast holds because
        // createRows builds every row with a CategoriesItem.
        val pageRow = rowsAdapter.get(currentPosition) as? PageRow ?: return null
        return CategoriesUtil.getCatDrawable((pageRow.headerItem as CategoriesItem).category)
    }

    override fun setupUi() {
        prepareEntranceTransition()

        EventBus.getDefault().post(HandleClockEvent(0))
    }

    override fun getCategories() {
        val categoriesWrapperCallback = object : ARestService.WrapperCallback<CategoryResponse> {

            override fun success(response: CategoryResponse?) {
                // A null or empty response leaves the current rows untouched and the entrance
                // transition is never started.
                if (response == null || response.data == null || response.data.isEmpty()) {
                    return
                }

                categories.clear()
                response.data.keys.forEach {
                    response.data[it]?.let {
                        categories.add(it)
                    }
                }

                // Sorted ascending by position, e.g. positions 3, 1, 2 become 1, 2, 3; "My shows"
                // is inserted afterwards at index 0, so it precedes them whatever their positions
                // are.
                categories.sortWith(Comparator { first, second -> compareValues(first.position, second.position) })

                // "My shows" entry is always shown first
                val myShows = Category()
                myShows.name = context?.getString(R.string.my_shows)
                myShows.id = CategoriesUtil.CAT_MYSHOWS
                myShows.position = 0
                myShows.subcategories = null
                categories.add(0, myShows)
                loadData(categories)
                startEntranceTransition()
            }

            // Failures are ignored, so no rows are built and the prepared transition stays
            // pending.
            override fun failure(call: Call<CategoryResponse>, t: Throwable) { }
        }

        // An IllegalStateException from the API singleton closes the host activity instead of
        // showing the screen.
        try {
            MHApi.getInstance().getCategories(categoriesWrapperCallback)
        } catch (e: IllegalStateException) {
            activity?.finish()
        }
    }

    private fun loadData(categories: MutableList<Category>) {
        // The callback can arrive after the fragment has left its activity; building rows then is
        // skipped.
        if (context == null || activity == null || !isAdded)
            return

        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        createRows(categories)

        // A fresh adapter is assigned on each load, replacing any earlier rows.
        adapter = rowsAdapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedPosition = ChannelController.categoryPosition
    }

    private fun createRows(categoriesList: MutableList<Category>) {
        categoriesList.forEach { category ->
            val index: Long = categoriesList.indexOf(category).toLong()

            val rowItem = CategoriesItem(index, category.name, category.id, category.position, category.subcategories ?: emptyList())

            val pageRow = PageRow(rowItem)
            rowsAdapter.add(pageRow)
        }
        TraceHelper.stopTrace("Categories - Menu")
    }

    override fun onDetach() {
        fragmentMap.clear()
        // Saved here so the next instance restores the same row in onViewCreated.
        ChannelController.categoryPosition = selectedPosition
        super.onDetach()
    }

    companion object {
        @JvmStatic
        val DEFAULT_SELECTED_POSITION = 0
    }

    inner class PageRowFragmentFactory(
            private var categoriesHelper: CategoriesEpgHolder,
            private var fragmentMap: HashMap<Int, CategoryRowsFragment>) : FragmentFactory<Fragment>() {

        /**
         * The casts throw for rows that are not category pages; the finally block still stops the
         * trace. A cached fragment is reused but still gets the current categories and divider
         * setting.
         */
        override fun createFragment(row: Any?): Fragment? {
            val f: CategoryRowsFragment?
            val trace = FirebasePerformance.startTrace("Categories - Category's EPGs")

            try {
                val pageRow = row as PageRow
                val categoriesItem = pageRow.headerItem as CategoriesItem
                rowTitle = categoriesItem.name
                f = if (fragmentMap[categoriesItem.category] == null) createCategoryRowsFragment(categoriesItem) else fragmentMap[categoriesItem.category]
                f?.setCategories(categories)
                f?.setDividerVisibility(true)
            } finally {
                trace.stop()
            }

            return f
        }

        private fun createCategoryRowsFragment(categoryItem: CategoriesItem): CategoryRowsFragment {
            val categoryRowsFragment = CategoryRowsFragment()
            // The fragment is stored before it is configured, so a later request for the same
            // category id returns this instance.
            fragmentMap[categoryItem.category] = categoryRowsFragment
            categoryRowsFragment.categoryId = categoryItem.category
            categoryRowsFragment.subCategories = categoryItem.subcategories
            categoryRowsFragment.categoriesHelper = categoriesHelper
            return categoryRowsFragment
        }
    }

}
