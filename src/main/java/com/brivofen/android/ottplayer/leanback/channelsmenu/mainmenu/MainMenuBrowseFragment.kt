/*
 * Builds the main menu of a Leanback TV player. It is a column of page-row headers (profile,
 * search, most watched, TV channels, recorded, EPG grid, settings, exit and a version label), and
 * selecting one creates the matching content page through an inner fragment factory. An intent
 * extra read in onCreate decides whether the menu opens with headers hidden, and which header is
 * preselected while createRows fills the adapter; createRows also records the positions that
 * openMenu jumps to. Header transitions cache and restore the selection, retitle the screen,
 * repaint a layered icon background and publish HeadersTransitionEvent values to pages through
 * shared LiveData. The branding logo slides on ChannelsBottomReached events, received over
 * EventBus only between onResume and onPause.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.CustomBrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsListBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.AccountHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.ClickableIconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelsBottomReached
import com.brivofen.android.ottplayer.search.SearchFragment
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainMenuBrowseFragment : CustomBrowseSupportFragment() {

    /**
     * Holds every header row in the order createRows adds them; its size at each step is what the
     * position fields below capture.
     */
    private var rowsAdapter: ArrayObjectAdapter? = null

    /**
     * Adapter indices of the sections openMenu can reach, each taken as the adapter size just
     * before that row is added; with the order in createRows this gives search 1, channels 3,
     * recorded 4, grid 5 and settings 6.
     */
    private var channelsPosition = 0
    private var searchPosition = 0
    private var recordedPosition = 0
    private var gridPosition = 0
    private var settingsPosition = 0

    /**
     * Menu id from the launching intent, or -1 when none was passed; it uses the same 1 to 5
     * numbering as openMenu.
     */
    private var initialState = -1

    /**
     * Base title shown while headers are hidden; the fragment factory sets it for each page, and
     * pages can append a suffix to it.
     */
    var rowTitle = ""

    /**
     * Shared with the channels and recorded pages; any value they post reopens the headers column.
     */
    private val innerObserver = MutableLiveData<Unit>()
    /**
     * Shared with every AbstractBrowseFragment page; each event says whether a transition is
     * starting or has stopped, and whether headers end up shown.
     */
    private val headersTransitionObserver = MutableLiveData<HeadersTransitionEvent>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Builds the rows and assigns the adapter; any header preselection requested by the intent
        // happens inside this call.
        loadData()
        val backgroundManager = BackgroundManager.getInstance(activity)
        // The shared BackgroundManager may already be attached to this activity window, so it is
        // attached only once.
        if (!backgroundManager.isAttached) {
            backgroundManager.attach(activity?.window)
        }

        // Every PageRow goes through the same factory, which picks the page from the row's header
        // id.
        mainFragmentRegistry.registerFragment(PageRow::class.java, getFragmentFactory())
        // Section rows (the version label) render as titles and divider rows as invisible spacers.
        // Every other row must carry a CategoriesHeaderItem and gets its presenter from
        // getHeaderPresenter.
        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter {
                return when (item) {
                    is SectionRow -> {
                        TitleHeaderItemPresenter()
                    }
                    is DividerRow -> {
                        InvisibleDividerItemPresenter()
                    }
                    else -> {
                        getHeaderPresenter(item as Row)
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, group, savedInstanceState)

        val root = view as ViewGroup

        val inflater = LayoutInflater.from(activity)
        // The logo layout is attached to the browse root, so onBottomInChannels can later find
        // brandingLogo inside this fragment's view.
        inflater.inflate(R.layout.logo_layout, root, true)

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing activity and a missing extra both yield -1, which opens the menu with headers
        // visible.
        initialState = activity?.intent?.getIntExtra("channels_menu_state", -1) ?: -1
        headersState = if (initialState == -1) HEADERS_ENABLED else HEADERS_HIDDEN
        // Back finishes the activity directly only when the menu was opened on a specific page
        // other than state 5; the flag is cleared as soon as any headers transition starts.
        disableHeadersTransitionOnBack = initialState != -1 && initialState != 5

        // headersState and the back flag are assigned before super.onCreate, so the browse
        // fragment is created with them already set.
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setPadding(resources.getDimension(R.dimen.main_menu_margin_start).toInt(), 0, 0, 0)

        // Clears the search click listener, so the title offers no search action of its own.
        setOnSearchClickedListener(null)
        // Observed with this fragment as lifecycle owner, so posts from child pages reopen the
        // headers only while this fragment is active.
        innerObserver.observe(this, Observer {
            startHeadersTransition(true)
        })

        setBrowseTransitionListener(object : BrowseSupportFragment.BrowseTransitionListener() {
            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                super.onHeadersTransitionStop(withHeaders)
                headersTransitionObserver.value = HeadersTransitionEvent(false, withHeaders)
                if (withHeaders) {
                    // When headers come back, the position cached at transition start is restored,
                    // returning header focus to the page that was left; -1 means nothing was
                    // cached.
                    if (selectedHeadersPositionCache != -1) {
                        setSelectedPosition(selectedHeadersPositionCache)
                    }
                } else {
                    setTitle(rowTitle)
                }
            }

            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                super.onHeadersTransitionStart(withHeaders)
                headersTransitionObserver.value = HeadersTransitionEvent(true, withHeaders)
                if (!withHeaders) {
                    // Remembers the selected header before the content page takes over, for
                    // restoring in onHeadersTransitionStop.
                    selectedHeadersPositionCache = selectedPosition
                    setIconsBackground(false)
                } else {
                    setTitle("")
                    setIconsBackground(true)
                }

                // Any transition, in either direction, ends the finish-on-back behaviour set in
                // onCreate.
                disableHeadersTransitionOnBack = false
            }
        })

        val browseFrameLayout = view.findViewById<View>(R.id.browse_frame) as? BrowseFrameLayout
        browseFrameLayout?.apply {
            // The existing listener is kept and delegated to, so the default browse focus handling
            // still runs.
            val oldChildFocusListener = this.onChildFocusListener
            onChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {
                override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
                    // While headers are hidden and the page has no view yet, the focus request is
                    // reported as handled so focus is not moved elsewhere in the frame.
                    if (headersState == HEADERS_HIDDEN && mainFragment?.view == null) {
                        return true
                    }
                    return oldChildFocusListener?.onRequestFocusInDescendants(direction, previouslyFocusedRect)
                            ?: false
                }

                override fun onRequestChildFocus(child: View?, focused: View?) {
                    oldChildFocusListener?.onRequestChildFocus(child, focused)
                }
            }
        }
    }

    override fun onInflateTitleView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The custom title layout is used only when both an inflater and a parent context exist;
        // the MainMenuTitleView casts elsewhere succeed only for that layout.
        return if (parent?.context != null && inflater != null) {
            inflater.inflate(R.layout.main_title_layout, parent, false)
        } else {
            super.onInflateTitleView(inflater, parent, savedInstanceState)
        }
    }

    override fun showTitle(showTitle: Boolean) {
        var showTitle = showTitle
        // The EPG grid never shows the title (true becomes false, false stays false), category
        // rows always show it, and other pages keep the requested value.
        showTitle = when (mainFragment) {
            is EpgGridFragment -> {
                if (showTitle) false else showTitle
            }
            is CategoryRowsFragment -> {
                true
            }
            else -> {
                showTitle
            }
        }
        super.showTitle(showTitle)
    }

    /**
     * Maps menu ids to headers (1 channels, 2 search, 3 recorded, 4 settings, 5 grid), with
     * unknown ids falling back to channels. It returns true when that header is already selected;
     * otherwise it selects it, stores the id and cached position, and returns false. Example:
     * openMenu(5) while channels is selected selects index 5 and returns false.
     */
    fun openMenu(menuId: Int): Boolean {
        var result = true
        val position = when (menuId) {
            1 -> {
                channelsPosition
            }
            2 -> {
                searchPosition
            }
            3 -> {
                recordedPosition
            }
            4 -> {
                settingsPosition
            }
            5 -> {
                gridPosition
            }
            else -> {
                channelsPosition
            }
        }

        if (selectedPosition != position) {
            initialState = menuId
            setSelectedPosition(position)
            selectedHeadersPositionCache = position
            result = false
        }

        return result
    }

    /**
     * Draws the header icons as layers of one background drawable placed behind the header rows,
     * and sets it as this fragment's view background. A fresh drawable is loaded on each call, and
     * each layer is tinted by state.
     */
    private fun setIconsBackground(hasFocus: Boolean) {
        // Does nothing when the fragment has no context.
        val context = context ?: return
        val foreground = ContextCompat.getDrawable(context, R.drawable.main_menu_icons)
        val layerDrawable = foreground as? LayerDrawable
        layerDrawable?.let {
            for (i in 0 until it.numberOfLayers) {
                // Below API 23, each bitmap layer is replaced by a copy scaled to the header icon
                // dimensions, keeping its gravity and layer id.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val drawable = it.getDrawable(i)
                    if (drawable is BitmapDrawable) {
                        val width =
                            resources.getDimensionPixelSize(R.dimen.main_menu_header_icon_width)
                        val height =
                            resources.getDimensionPixelSize(R.dimen.main_menu_header_icon_height)
                        val bitmap = Bitmap.createScaledBitmap(
                            drawable.bitmap,
                            width,
                            height,
                            true
                        )
                        val bitmapDrawable = BitmapDrawable(resources, bitmap)
                        bitmapDrawable.gravity = drawable.gravity
                        it.setDrawableByLayerId(it.getId(i), bitmapDrawable)
                    }
                }


                // Layer index i is compared with the selected header position, so the layer order
                // must follow the row order in createRows. The selected row gets the app color;
                // other rows fade out when headers lack focus and use the inactive color when they
                // have it.
                val drawableColor = if (i == selectedPosition) {
                    ContextCompat.getColor(context, R.color.main_app_color)
                } else if (!hasFocus) {
                    ContextCompat.getColor(context, R.color.menu_icon_fade_out)
                } else {
                    ContextCompat.getColor(context, R.color.menu_icon_inactive)
                }
                it.getDrawable(i)?.setTint(drawableColor)

                // Tinting happens before this check, so the first layer past the header count is
                // still tinted but not positioned, and later layers are left untouched.
                val itemCount = headersSupportFragment?.verticalGridView?.adapter?.itemCount ?: 0
                if (i >= itemCount) {
                    break
                }
                val child = headersSupportFragment?.verticalGridView?.getChildAt(i)
                val offset = resources.getDimension(R.dimen.main_menu_icon_offset).toInt()
                if (child != null) {
                    val itemIcon = child.findViewById<View>(com.brivofen.android.ottplayer.elemental.R.id.headerIcon)
                    val iconY = itemIcon?.y ?: 0f
                    // Each layer is inset to the row's x minus main_menu_icon_offset and to the
                    // row's y plus the icon's y. For example, a row at x 40, y 120 with icon y 8
                    // and an offset of 10 gives a left inset of 30 and a top inset of 128.
                    it.setLayerInset(i, child.x.toInt() - offset, (child.y + iconY).toInt(), 0, 0)
                }
            }

            val background =
                context.getDrawable(R.drawable.main_menu_background) as? LayerDrawable
            // Places the positioned icons into the icons layer of the background drawable.
            background?.setDrawableByLayerId(R.id.icons, layerDrawable)

            view?.background = background
        }
    }

    private fun getFragmentFactory(): PageRowFragmentFactory {
        return PageRowFragmentFactory()
    }

    private fun loadData() {
        // A fresh adapter is created on each call, and createRows fills it before it is handed to
        // the browse fragment.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows()
        adapter = rowsAdapter
    }

    /**
     * Called for each selected PageRow; its header item must be a CategoriesHeaderItem. The header
     * id picks the page, and every branch except the EPG grid sets rowTitle, with some also
     * toggling the title clock. The shared wiring below the when then runs for every page.
     */
    inner class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any): Fragment {
            val row = rowObj as PageRow
            val categoriesHeaderItem = row.headerItem as CategoriesHeaderItem
            val headerId = categoriesHeaderItem.id
            val fragment: Fragment = when (headerId) {
                CategoriesUtil.CAT_TV_CHANNELS -> {
                    ChannelsListBrowseFragment().apply {
                        innerObserver = this@MainMenuBrowseFragment.innerObserver
                        // A pending channels state (1) is consumed on the first channels page,
                        // resetting initialState to -1.
                        if (this@MainMenuBrowseFragment.initialState == 1) {
                            this@MainMenuBrowseFragment.initialState = -1
                        }
                        this@MainMenuBrowseFragment.rowTitle = this@MainMenuBrowseFragment.context?.resources?.getString(R.string.main_menu_category_tv_channels) ?: ""
                        (this@MainMenuBrowseFragment.titleView as? MainMenuTitleView)?.toggleClock(true)
                    }
                }
                CategoriesUtil.CAT_MOST_WATCHED -> {
                    CategoryRowsFragment().apply {
                        categoryId = 99
                        categoriesHelper = CategoriesEpgHolder(hashMapOf())
                        inMainMenu = true
                        this@MainMenuBrowseFragment.rowTitle = this@MainMenuBrowseFragment.context?.resources?.getString(R.string.main_menu_category_most_watched) ?: ""
                        (this@MainMenuBrowseFragment.titleView as? MainMenuTitleView)?.toggleClock(false)
                    }
                }
                CategoriesUtil.CAT_RECORDED -> {
                    CategoriesBrowseFragment().apply {
                        innerObserver = this@MainMenuBrowseFragment.innerObserver
                        this@MainMenuBrowseFragment.rowTitle = this@MainMenuBrowseFragment.context?.resources?.getString(R.string.main_menu_category_archive) ?: ""
                        (this@MainMenuBrowseFragment.titleView as? MainMenuTitleView)?.toggleClock(false)
                    }
                }
                // The EPG grid row, matching the 3342L id created in createRows; it receives the
                // current channel id.
                3342L -> {
                    EpgGridFragment().apply {
                        val currentChannelId = ChannelController.currentChannel?.channelInfo?.id
                        this.currentChannelId = currentChannelId

                        val currentEpgStartTime = this@MainMenuBrowseFragment.activity?.intent?.getLongExtra("current_epg_start", -1) ?: -1L
                        val currentEpgEndTime = this@MainMenuBrowseFragment.activity?.intent?.getLongExtra("current_epg_end", -1) ?: -1L

                        // Both intent times default to -1 and are copied to the grid only when
                        // both are present; otherwise the grid keeps its own values.
                        if (currentEpgStartTime != -1L && currentEpgEndTime != -1L) {
                            this.currentEpgStartTime = currentEpgStartTime
                            this.currentEpgEndTime = currentEpgEndTime
                        }
                    }
                }
                CategoriesUtil.CAT_VOD -> {
                    rowTitle = context?.resources?.getString(R.string.main_menu_category_vod) ?: ""
                    EmptyFragment()
                }
                // The settings row, matching the 3335L id created in createRows.
                3335L -> {
                    rowTitle = context?.resources?.getString(R.string.settings) ?: ""
                    (titleView as? MainMenuTitleView)?.toggleClock(true)
                    SettingsRowFragment()
                }
                CategoriesUtil.CAT_SEARCH -> {
                    rowTitle = ""
                    (titleView as? MainMenuTitleView)?.toggleClock(true)
                    SearchFragment()
                }
                else -> {
                    // Ids not matched above get an empty page and a blank title.
                    rowTitle = ""
                    EmptyFragment()
                }
            }

            if (fragment is DividerFragment) {
                fragment.setDividerVisibility(true)
            }
            // Pages based on AbstractBrowseFragment get the transition LiveData and start focused
            // when headers are hidden. Title suffixes they report are appended to rowTitle, so
            // rowTitle Settings with suffix Audio gives "Settings Audio".
            if (fragment is AbstractBrowseFragment) {
                fragment.mainMenuHeadersTransitionObserver = headersTransitionObserver
                fragment.focused = headersState == HEADERS_HIDDEN
                // The title is set here only while headers are hidden; otherwise
                // onHeadersTransitionStop sets it when the headers close.
                if (!isShowingHeaders) {
                    title = rowTitle
                }
                fragment.onTitleChangedListener = {
                    title = "$rowTitle $it"
                }
            }

            // Calls the EventBus handler directly: the logo slides down for the EPG grid and back
            // to zero for any other page.
            onBottomInChannels(ChannelsBottomReached(fragment is EpgGridFragment))

            // Repaints the icons so the tint follows the newly selected header.
            setIconsBackground(isShowingHeaders)

            return fragment
        }
    }

    /**
     * Adds the rows in display order and records the adapter position of each section openMenu can
     * reach. When initialState names a section, it is preselected just before its row is added, so
     * the selected index is that of the row about to be added.
     */
    private fun createRows() {
        val context = context
        // Falls back to "username" when there is no context or no stored value.
        val username = if (context != null) {
            val securedPreferences = SharedPreferencesHelper.getAppPrefs()
            SecuredSharedPrefsHelper.getSecureString(
                "loginUsername",
                "username",
                context,
                securedPreferences
            ) ?: "username"
        } else {
            "username"
        }

        val top = context?.resources?.getDimension(R.dimen.activity_vertical_margin)?.toInt() ?: 0
        // The profile row sits at index 0 with image id "6", which getHeaderPresenter maps to the
        // account presenter.
        rowsAdapter?.add(PageRow(CategoriesHeaderItem(CategoriesUtil.CAT_PROFILE, username, "6", top)))

        val categoryItemMargin = context?.resources?.getDimension(R.dimen.headers_center_item_margin)?.toInt() ?: 0
        //SEARCH
        searchPosition = rowsAdapter?.size() ?: 0
        if (initialState == 2) {
            setInitiallySelectedHeader()
        }
        rowsAdapter?.add(PageRow(CategoriesHeaderItem(CategoriesUtil.CAT_SEARCH, getString(R.string.main_menu_category_search), "1", categoryItemMargin)))
        //MOST WATCHED
        rowsAdapter?.add(PageRow(CategoriesHeaderItem(CategoriesUtil.CAT_MOST_WATCHED, getString(R.string.main_menu_category_most_watched), "3")))
        //TV CHANNELS
        channelsPosition = rowsAdapter?.size() ?: 0
        // Channels is also preselected when no state was passed.
        if (initialState == 1 || initialState == -1) {
            setInitiallySelectedHeader()
        }
        val channelsTopOffset = context?.resources?.getDimension(R.dimen.channels_top_offset)?.toInt() ?: 0
        rowsAdapter?.add(PageRow(CategoriesHeaderItem(CategoriesUtil.CAT_TV_CHANNELS, getString(R.string.main_menu_category_tv_channels), "2", channelsTopOffset)))
        // RECORDED TV
        recordedPosition = rowsAdapter?.size() ?: 0
        if (initialState == 3) {
            setInitiallySelectedHeader()
        }
        rowsAdapter?.add(PageRow(CategoriesHeaderItem(CategoriesUtil.CAT_RECORDED, getString(R.string.main_menu_category_archive), "4")))
        gridPosition = rowsAdapter?.size() ?: 0
        if (initialState == 5) {
            setInitiallySelectedHeader()
        }

        rowsAdapter?.add(PageRow(CategoriesHeaderItem(3342L, getString(R.string.tutorial_button_grid), CategoriesUtil.CAT_EPG_GRID)))
        settingsPosition = rowsAdapter?.size() ?: 0
        if (initialState == 4) {
            setInitiallySelectedHeader()
        }
        val settingsTopOffset = context?.resources?.getDimension(R.dimen.settings_top_offset)?.toInt() ?: 0
        rowsAdapter?.add(PageRow(CategoriesHeaderItem(3335L, resources.getString(R.string.settings), CategoriesUtil.CAT_SETTINGS, settingsTopOffset)))

        rowsAdapter?.add(PageRow(CategoriesHeaderItem(3336L, resources.getString(R.string.exit), CategoriesUtil.CAT_EXIT)))

        // Appends DEV to the version label when the IS_DEV preference is set.
        val debugTitle = if (SharedPreferencesHelper.getAppPrefs().getBoolean(
                "IS_DEV",
                false
            )) {
            "DEV"
        } else {
            ""
        }
        val versionKey = resources.getString(R.string.version)
        val versionNumber = "4.0.1 $debugTitle"
        // Added as a SectionRow, so it renders as a title through the header presenter selector.
        rowsAdapter?.add(SectionRow(HeaderItem(3337L, "$versionKey  $versionNumber")))
    }

    /**
     * Header position to restore when headers reappear; it stays -1 until set by preselection,
     * openMenu or a transition start.
     */
    private var selectedHeadersPositionCache = -1
    /**
     * Selects the index the next added row will get, so it must be called just before that row's
     * add.
     */
    private fun setInitiallySelectedHeader() {
        selectedHeadersPositionCache = rowsAdapter?.size() ?: 0
        setSelectedPosition(selectedHeadersPositionCache)
    }

    /**
     * Chooses the header presenter from the item's image id: the exit row is clickable, the
     * profile row ("6") uses the account presenter, and all others use the plain icon presenter.
     */
    private fun getHeaderPresenter(item: Row): IconHeaderItemPresenter {
        val headerItem = item.headerItem as CategoriesHeaderItem
        return when (headerItem.imageId) {
            CategoriesUtil.CAT_EXIT -> {
                ClickableIconHeaderPresenter(false)
            }
            "6" -> {
                AccountHeaderPresenter(false)
            }
            else -> {
                IconHeaderItemPresenter(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Repaints the icons, turns off main fragment scaling and header focus zoom, and anchors
        // the header list with a high-edge window alignment at a 30 px offset and 0 percent.
        setIconsBackground(isShowingHeaders)
        enableMainFragmentScaling(false)
        headersSupportFragment?.verticalGridView?.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE)
        headersSupportFragment?.verticalGridView?.setWindowAlignmentOffset(30)
        headersSupportFragment?.verticalGridView?.setWindowAlignmentOffsetPercent(0f)
        FocusHighlightHelper.setupHeaderItemFocusHighlight(headersSupportFragment?.bridgeAdapter, false)
        (titleView as? MainMenuTitleView)?.updateTime()

        // Paired with unregister in onPause, so ChannelsBottomReached events arrive only while the
        // fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        (titleView as? MainMenuTitleView)?.clearTimeTask()
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Set in onCreate, and cleared by any headers transition start.
     */
    private var disableHeadersTransitionOnBack = false
    /**
     * Uses browse_container_margin_start when a context exists, otherwise the base margin.
     */
    override fun getClosedMargin(): Int {
        val browseContainerMarginStart = context?.resources?.getDimension(R.dimen.browse_container_margin_start)
        if (browseContainerMarginStart != null) {
            return browseContainerMarginStart.toInt()
        }
        return super.getClosedMargin()
    }

    /**
     * Slides brandingLogo down by its own height when the event reports the bottom and back to 0
     * otherwise, over 100 ms. It returns early when the logo is already at the target, and it
     * requires the fragment's view to exist.
     */
    @Subscribe
    fun onBottomInChannels(event: ChannelsBottomReached) {
        var targetTranslation = view!!.findViewById<ConstraintLayout>(R.id.brandingLogo).height.toFloat()
        targetTranslation = if (event.atBottom) {
            targetTranslation
        } else {
            0f
        }
        if (targetTranslation == view!!.findViewById<ConstraintLayout>(R.id.brandingLogo).translationY) return
        val animator = ObjectAnimator.ofFloat(
            view!!.findViewById<ConstraintLayout>(R.id.brandingLogo),
            "translationY",
            targetTranslation
        )
        animator.duration = 100
        animator.start()
    }

    /**
     * Returns true when back was handled. With headers hidden, a BackStackFragment page gets the
     * first chance; then the activity finishes if the menu was opened directly on a page other
     * than the grid and no headers transition has started since. It returns false in every other
     * case, including whenever headers are showing.
     */
    fun onBack(): Boolean {
        val fragment = mainFragment
        if (!isShowingHeaders) {
            if (fragment is BackStackFragment && fragment.onBack()) {
                return true
            }
            if (disableHeadersTransitionOnBack) {
                activity?.finish()
                return true
            }
        }
        return false
    }
}
