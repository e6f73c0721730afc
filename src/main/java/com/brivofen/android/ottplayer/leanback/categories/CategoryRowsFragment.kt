/*
 * Builds leanback rows of programme cards for one category. On resume it schedules
 * loadSubCategories after 200 ms unless rows are already built. loadSubCategories picks the
 * subcategories and counts down a shared AtomicInteger as each one is found cached or its request
 * answers; the last countdown calls loadData. loadData builds the rows from mCategories, fetching
 * the category list first if it is empty, and reports readiness to the fragment host. A divider
 * view and an info header are added to the container alongside the base rows view, and isLoaded
 * stops a second build.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractEpgRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import java.util.concurrent.atomic.AtomicInteger
import retrofit2.Call

class CategoryRowsFragment : AbstractEpgRowFragment(), DividerFragment {

    /**
     * Lateinit, so it must be assigned before the delayed load runs, because loadSubCategories and
     * createRows both read it.
     */
    lateinit var categoriesHelper: CategoriesEpgHolder
    /**
     * While this is null, loadSubCategories and createRows return without doing anything.
     */
    var categoryId: Int? = null
    /**
     * Only read for ordinary categories; when it is null, loadSubCategories returns before any
     * request is made.
     */
    var subCategories: List<Subcategory>? = null

    private var containerRoot: ViewGroup? = null
    private var containerView: ViewGroup? = null
    /**
     * Set true only at the end of createRows, after its empty-list and null-id checks pass; until
     * then every onResume schedules another load.
     */
    private var isLoaded = false
    private var dividerView: View? = null
    /**
     * Kept so that onCreateView can apply a visibility set before the divider view existed.
     */
    private var dividerVisibility = false
    private val mCategories = ArrayList<Category>()
    var inMainMenu = false
    private val loadHandler = Handler()

    override fun onPause() {
        super.onPause()
        // Cancels a load still pending from onResume, so it does not run while the fragment is
        // paused.
        loadHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        if (!isLoaded)
            loadHandler.postDelayed({loadSubCategories()}, 200L)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // containerView and containerRoot both hold the same container; onDestroy removes the
        // divider through this one and onDetach clears all views through the other.
        containerView = container

        dividerView = View(context)
        DividerFragment.setBackground(dividerVisibility, dividerView, context)
        dividerView?.setVisibility(if (dividerVisibility) View.VISIBLE else View.INVISIBLE)

        containerRoot = container

        context?.let {
            infoHeader = EpgInfoTitleView(it)
            infoHeader?.visibility = View.GONE
            // The header and divider are added to the container before the base class creates the
            // rows view.
            containerRoot?.addView(infoHeader)
        }

        containerRoot?.addView(dividerView)

        val root = super.onCreateView(inflater, containerRoot, savedInstanceState)
        // Shifts the rows one dp to the right; without a context it shifts by one pixel.
        root?.let { it.translationX = it.translationX + (context?.resources?.getDimension(R.dimen.one_dp) ?: 1f ) }
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        containerView?.removeView(dividerView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (inMainMenu)
            view.setPadding(0, 0, resources.getDimension(R.dimen.main_menu_categories_padding_end).toInt(), 0)
        val params = verticalGridView.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_top)
        val startMargin = resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_start)
        val padding = resources.getDimension(R.dimen.main_menu_categories_padding_top).toInt()
        verticalGridView.setPadding(0, padding, 0 , padding)
        params.setMargins(startMargin, topMargin, 0 ,0)
        verticalGridView.layoutParams = params
        // Keeps the header drawn above the grid, which was created after it.
        infoHeader?.bringToFront()
        // The override below ignores its argument, so this always expands.
        setExpand(true)
        // A reminder set or removed on a card stays on its programme, so the card shows it and the
        // next OK removes it.
        onReminderChangeListener = { added, epg ->
            epg.hasReminder = added
            for (i in 0 until mRowsAdapter.size()) {
                val cards = (mRowsAdapter.get(i) as ListRow).adapter as ArrayObjectAdapter
                val index = cards.indexOf(epg)
                if (index >= 0) cards.replace(index, epg)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        containerRoot?.removeAllViews()
    }

    override fun setExpand(expand: Boolean) {
        // Always passes true, so the rows stay expanded whatever the caller asks for.
        super.setExpand(true)
    }

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(dividerVisibility, dividerView, context)
        dividerView?.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Left empty, so callers cannot change the window alignment.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {}

    private fun loadData(subcategories: List<Subcategory>) {
        // isAdded guards against callbacks that arrive after the fragment has left its activity.
        if (!isLoaded && isAdded) {
            if (mCategories.isEmpty()) {
                fetchCategories(subcategories)
            } else {
                createRows(subcategories, mCategories)
            }

            // Also reached when fetchCategories has only started its request, so the host can be
            // told data is ready before any rows exist.
            mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
        }
    }

    private fun fetchCategories(subcategories: List<Subcategory>) {
        val categoriesCallback = object : ARestService.WrapperCallback<CategoryResponse> {
            override fun success(response: CategoryResponse?) {
                // A null or empty response leaves mCategories and the rows untouched and isLoaded
                // false, so a later resume loads again.
                if (response != null && response.data != null && !response.data.isEmpty()) {
                    mCategories.clear()
                    for (key in response.data.keys) {
                        val category = response.data[key]
                        if (category != null) {
                            mCategories.add(category)
                        }
                    }
                    // Ascending by position; for example, positions 3, 1, 2 become 1, 2, 3.
                    mCategories.sortWith(Comparator { lhs, rhs -> lhs.position - rhs.position })
                    createRows(subcategories, mCategories)
                }
            }

            override fun failure(call: Call<CategoryResponse>, t: Throwable) {

            }
        }

        try {
            MHApi.getInstance().getCategories(categoriesCallback)
        } catch (e: IllegalStateException) {
            activity?.finish()
        }
    }

    private fun createRows(currentSubcategories: List<Subcategory>, categories: ArrayList<Category>) {
        if (currentSubcategories.isEmpty()) {
            return
        }
        if (categoryId == null) {
            return
        }

        // 99 is the "most popular shows" category
        val isMostPopular = categoryId == CategoriesUtil.CAT_POPULAR
        // For the popular category, each fetched category becomes a subcategory with the same id,
        // name and position, giving one row per category.
        val subcategories =
            if (isMostPopular) {
                val subs = ArrayList<Subcategory>()
                for (category in categories) {
                    val subCat = Subcategory()
                    subCat.setId(category.getId())
                    subCat.setMinorCategory(category.getName())
                    subCat.setPosition(category.getPosition())
                    subs.add(subCat)
                }
                subs
            } else
                currentSubcategories

        // Counts only rows actually created, so subcategories with no programmes leave no gaps in
        // the row ids.
        var i: Long = 0
        for (subcategory in subcategories) {
            val list: List<EPG>? =
                if (isMostPopular)
                    categoriesHelper.getMostPopularShowsEpgList(subcategory.getId())
                else
                    categoriesHelper.getEpgList(subcategory.getId())

            if (list != null && list.isNotEmpty()) {
                // A null name gives an empty row title.
                val catName = subcategory.getMinorCategory()?.capitalize() ?: ""
                // Only the first non-empty row shows the header and seeds the selected programme
                // with its first entry.
                if (i == 0L) {
                    infoHeader?.visibility = View.VISIBLE
                    val padding = resources.getDimension(R.dimen.archive_header_image_right_padding).toInt()
                    infoHeader?.setPadding(0, 0, padding, 0)
                    selectedEpgListenerData.value = list.first()
                }
                createRow(catName, list, i)
                i++
            }
        }
        isLoaded = true
    }
    /**
     * Stores the programme list for one subcategory, after filtering it through ChannelController,
     * then decrements the shared counter. Success and failure both decrement, so one failed
     * request still lets the rows build from the others. A null response or a null list stores
     * nothing.
     */
    inner class ResponseCallback constructor(
        private val subcategory: Subcategory,
        private val subcategories: List<Subcategory>,
        private val counter: AtomicInteger
    ) : ARestService.WrapperCallback<EPGResponseNew> {
        override fun success(response: EPGResponseNew?) {
            response?.let {
                val epgs = it.epgs
                epgs?.let {
                    val epgArrayList = ChannelController.getVisibleAndUnlockedChannelsShows(it)
                    categoriesHelper.put(subcategory.getId(), epgArrayList)
                }
            }

            if (counter.decrementAndGet() == 0)
                loadData(subcategories)
        }

        override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
            if (counter.decrementAndGet() == 0)
                loadData(subcategories)
        }
    }

    private fun loadSubCategories() {
        if (categoryId == null)
            return

        // Copied to a local so that the when below can branch on a non-null value.
        val catId = categoryId!!
        val subcategories: List<Subcategory>
        // 98 is "my shows", 99 is "most popular shows"; both use a single synthetic subcategory
        if (catId == CategoriesUtil.CAT_MYSHOWS || catId == CategoriesUtil.CAT_POPULAR) {
            val subcategory = Subcategory()
            val list = ArrayList<Subcategory>()
            subcategory.setId(catId)
            val catName = (
                    if (catId == CategoriesUtil.CAT_POPULAR)
                        context?.getString(R.string.most_popular_shows)
                    else
                        context?.getString(R.string.my_shows)
            ) ?: ""
            subcategory.setMinorCategory(catName)
            list.add(subcategory)
            subcategories = list
        } else {
            // For ordinary categories the subcategories come from outside; without them nothing
            // loads.
            subcategories = subCategories ?: return
        }

        // The counter starts at the number of subcategories; cached ones are counted down at once,
        // so the rows are built when the last request has answered, or here if all are cached.
        val counter = AtomicInteger(subcategories.size)

        for (subcategory in subcategories) {
            if (categoriesHelper.containsKey(subcategory.getId())) {
                if (counter.decrementAndGet() == 0)
                    loadData(subcategories)
            } else {
                val rc = ResponseCallback(subcategory, subcategories, counter)

                // Ordinary categories send the category id and subcategory id as strings; the two
                // special ids each use their own request.
                when (catId) {
                    CategoriesUtil.CAT_POPULAR ->
                        MHApi.getInstance().getMostWatchedShows(rc, true)

                    CategoriesUtil.CAT_MYSHOWS ->
                        MHApi.getInstance().getMyShows(rc)

                    else ->
                        MHApi.getInstance().getFilteredResults(categoryId.toString(),
                                subcategory.getId().toString(), rc)
                }
            }
        }
    }

    /**
     * Filling mCategories ahead of time lets loadData build rows without fetching the category
     * list.
     */
    fun setCategories(categories: List<Category>) {
        mCategories.clear()
        mCategories.addAll(categories)
    }
}
