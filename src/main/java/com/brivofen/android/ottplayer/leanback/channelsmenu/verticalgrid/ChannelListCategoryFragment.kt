/*
 * Shows the channels of one category as a single-column leanback list, then plays a channel on
 * click or asks for its password first. On creation it sets up the grid presenter and the adapter.
 * After a 100 ms delay it loads the channels for categoryId and asks the database for their EPGs.
 * It then fills the adapter with ChannelItemRow entries padded with EmptyRow items, and only then
 * attaches the adapter and selects the current channel. A loading animation added in onCreateView
 * appears after 400 ms and is hidden when the transition starts. Digit keys pressed on the grid
 * are shown in a dialog and, 3 s after the last key, move the selection to that channel number.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionInflater
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.StopHandlerEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.EmptyRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.ChannelListPresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.playEpg
import org.greenrobot.eventbus.EventBus

/**
 * Milliseconds the number dialog waits after the last digit before jumping; each new digit
 * restarts the wait.
 */
private const val DELAY_NUMBER_INPUT_DIALOG = 3000L

class ChannelListCategoryFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Delays loadData; onStop clears it so a pending load never runs on a stopped fragment.
     */
    private val loadHandler = Handler()
    private var imageViewProgress: ImageView? = null
    /**
     * Delays showing the progress animation; hideLoadingImage and onStop clear it.
     */
    private val animationHandler: Handler = Handler()
    private var itemSelectedListener: OnItemViewSelectedListener? = null
    /**
     * Replaced in setupAdapter by one with a presenter selector, and only given to the grid in
     * startTransition once it holds items.
     */
    private var channelListCategoryAdapter: ArrayObjectAdapter = ArrayObjectAdapter()
    /**
     * Stays -1 unless the host sets it before the 100 ms load runs; loadData picks the channel
     * source from it.
     */
    var categoryId: Long = -1
    /**
     * Holds at most one pending number jump, since every digit removes the earlier one before
     * posting.
     */
    private val mNumberKeyEventHandler = Handler()

    /**
     * Handles only key-up events of digit keys; everything else returns false and the grid handles
     * it as usual.
     */
    private val mOnKeyInterceptEventListener = object: BaseGridView.OnKeyInterceptListener {
        override fun onInterceptKeyEvent(event: KeyEvent?): Boolean {
            if (event?.action == KeyEvent.ACTION_UP) {
                if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
                    context?.let {
                        // Digit keycodes are consecutive, so KEYCODE_5 minus KEYCODE_0 gives 5.
                        val number = event.keyCode - KeyEvent.KEYCODE_0
                        ToastUtil.showRectangularDialogChangingText(message = number.toString(), context = it)
                        mNumberKeyEventHandler.removeCallbacksAndMessages(null)
                        mNumberKeyEventHandler.postDelayed({
                            // The number comes from ToastUtil.selectedChannelNumber, not from this
                            // single digit, and is lowered by one before selectChannel; a
                            // displayed 12 passes 11.
                            val chNumber = ToastUtil.selectedChannelNumber.toInt() - 1
                            selectChannel(chNumber)
                            ToastUtil.dismissDialog()
                        }, DELAY_NUMBER_INPUT_DIALOG)
                        // Consumes the key so the grid does not act on the digit as well.
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Wraps this fragment so a BrowseSupportFragment can host it as its main fragment; each call
     * builds a new wrapper.
     */
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return  BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupAdapter()

        onItemViewClickedListener =
            OnItemViewClickedListener { _: Presenter.ViewHolder?, item: Any?, _: RowPresenter.ViewHolder?, _: Row? ->
                if (item !is ChannelItemRow) {
                    return@OnItemViewClickedListener
                }
                val channelItem = ChannelController.getChannelItemByID(item.channelId)
                // The password dialog opens only when the row is locked and the controller knows
                // the channel; every other case goes straight to playEpg.
                if (item.isLocked() == true && channelItem != null) {
                    val channelPasswordDialog = ChannelPasswordDialogFragment.newInstance(channelItem).apply {
                        // Not cancelable, so the back key cannot close it; only the password check
                        // ends it.
                        isCancelable = false
                        setOnPasswordCheckListener(object : ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                            override fun onPasswordCheck(isCorrect: Boolean) {
                                if (isCorrect) {
                                    // A correct password unlocks the rows, while a wrong one
                                    // leaves them locked and plays nothing.
                                    unlockRows(item)
                                }
                            }

                        })
                    }
                    channelPasswordDialog.show(fragmentManager, "")
                    // Keys go to the dialog now, so the menu must not close itself meanwhile.
                    EventBus.getDefault().post(StopHandlerEvent())
                } else {
                    context?.let {
                        playEpg(it, item.channelId)
                    }
                }
            }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the grid dock down by the title height so the first row starts below the title;
        // if the params are not margin params, nothing changes.
        view.findViewById<View>(R.id.browse_grid_dock).layoutParams.let {
            it as? ViewGroup.MarginLayoutParams
        }?.apply {
            topMargin = resources.getDimension(R.dimen.channels_title_height).toInt()
        }

        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            itemSelectedListener?.onItemSelected(itemViewHolder, item, rowViewHolder, row)
            // True when the selected item is one of the last two, so with 12 items, indexes 10 and
            // 11 count as bottom.
            val isOnBottom = (channelListCategoryAdapter.size() - 2) <= channelListCategoryAdapter.indexOf(item)
            EventBus.getDefault().post(ChannelsBottomReached(isOnBottom))
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Resets the bottom flag so listeners do not keep it after this list leaves the screen.
        EventBus.getDefault().post(ChannelsBottomReached(false))
    }

    /**
     * Keeps a single listener; a new call replaces the previous one, and it is called before the
     * bottom check.
     */
    fun addOnItemViewListener(listener: OnItemViewSelectedListener) {
        itemSelectedListener = listener
    }

    private fun setupAdapter() {
        // Set number of columns
        VerticalGridPresenterChannelList().let {
            // One column turns the grid into a vertical list.
            it.numberOfColumns = 1
            gridPresenter = it
        }

        val presenterSelector = ChannelListPresenterSelector(context)
        channelListCategoryAdapter = ArrayObjectAdapter(presenterSelector)
        // Must come before the startEntranceTransition call that startTransition makes once data
        // is ready.
        prepareEntranceTransition()


        loadHandler.postDelayed({
          loadData()
        }, 100)

    }

    private fun startTransition() {
        // Settings, exit and EPG-grid categories arrive with an empty adapter, which is never
        // attached, so only the transition runs and the loader hides.
        if (channelListCategoryAdapter.size() > 0) {
            adapter = channelListCategoryAdapter
            (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.post {
                selectChannel(ChannelController.getCurrentSelectedChannelIndex())
            }
        }

        startEntranceTransition()
        hideLoadingImage()
    }

    override fun createEntranceTransition(): Any? {
        return TransitionInflater.from(context).inflateTransition(R.transition.fade)
    }

    private fun loadData() {

        // The name only labels the trace; an unknown category gives an empty label.
        val categoryName = ChannelController.getCategories().firstOrNull {
            it.categoryId == this.categoryId.toString()
        }?.name.orEmpty()

        TraceHelper.addNewTrace("Channel List, loaded channel: $categoryName", true)

            // The 7777777 id takes its list from getChannelsForChannelMenu instead of a
            // per-category lookup.
            if (categoryId == 7777777L) {

                val visibleChannels = ChannelController.getChannelsForChannelMenu()

                onLoadFromDBFinished(visibleChannels)

            } else if (categoryId.toString() == CategoriesUtil.CAT_SETTINGS || categoryId.toString() == CategoriesUtil.CAT_EXIT
                || categoryId.toString() == CategoriesUtil.CAT_EPG_GRID) {
                startTransition()
            } else {

                val list = ChannelController.getChannelsByCategory(categoryId)

                onLoadFromDBFinished(list)
            }

        TraceHelper.stopTrace("Channel List, loaded channel: $categoryName")

    }

    private fun onLoadFromDBFinished(channelsList: List<ChannelItem>) {
        // Requests EPGs for every non-null channel id at the current server time; the callback
        // receives a map keyed by channel id and fills the adapter.
        DBManager.getInstance(BaseApplication.getAppContext())
            .getEpgsChannelList(
                channelsList.mapNotNull { it.id },
                ServerTimeHelper.getCurrentTimeInSeconds()
            ) { epgChannelMap ->

                channelsList.forEach {
                    val list = epgChannelMap[it.id]

                    // Reads the height after "x" from the resolution: "1280x720" gives true,
                    // "720x576" gives false, and a text with no "x", a non-numeric height or a
                    // null resolution gives false.
                    val is1280x720Logo = it.maxResolution?.split("x")?.let {
                        if (it.size > 1) {
                            (it[1].toIntOrNull() ?: 0) >= 720
                        } else false
                    } ?: false

                    // Lock state is passed as a lambda, so each row reads the channel's current
                    // isLocked whenever asked, which lets unlockRows redraw rows after a temporary
                    // unlock.
                    channelListCategoryAdapter.add(
                        ChannelItemRow(
                            it.id,
                            it.channelNumber,
                            it.name,
                            it.images,
                            { it.isLocked },
                            it.access,
                            list,
                            is1280x720Logo
                        )
                    )
                }

                // Pads until the adapter holds 11 items, so 3 channels get 8 EmptyRow items, while
                // lists of 11 or more are left as they are.
                while (channelListCategoryAdapter.size() <= 10) {
                    channelListCategoryAdapter.add(EmptyRow())
                }

                startTransition()

            }
    }

    /**
     * Installs the number-key interceptor on every start, and onStop removes it; if the grid view
     * is not yet created, nothing is installed.
     */
    override fun onStart() {
        super.onStart()
        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(
            mOnKeyInterceptEventListener
        )
    }

    override fun onStop() {
        super.onStop()
        // Clears the delayed load, number jump and animation so none of them runs while the
        // fragment is stopped.
        loadHandler.removeCallbacksAndMessages(null)
        mNumberKeyEventHandler.removeCallbacksAndMessages(null)
        animationHandler.removeCallbacksAndMessages(null)
        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // decorate the grid view with the progress bar
        return(super.onCreateView(inflater, container, savedInstanceState) as ViewGroup)
            .apply {
                // Inflates the progress view straight into the grid's root layout, so it overlays
                // the list.
                imageViewProgress =  LayoutInflater.from(activity)
                    .inflate(
                        R.layout.view_progress_bar, this, true
                    ).findViewById<ImageView>(R.id.loadingAnimation)
                    .apply {
                        // start progress animation
                        val anim = background as AnimationDrawable
                        // Waiting 400 ms means loads that finish sooner never flash the animation,
                        // because hideLoadingImage cancels this callback.
                        animationHandler.postDelayed({
                            imageViewProgress?.visibility = View.VISIBLE
                            anim.start()
                        }, 400)
                    }
            }
    }

    private fun hideLoadingImage() {
        val anim = imageViewProgress?.background as AnimationDrawable
        anim.stop()
        // Removing the pending show keeps the delayed callback from making the image visible again
        // after it was hidden.
        animationHandler.removeCallbacksAndMessages(null)
        imageViewProgress?.visibility = View.GONE
    }

    /**
     * Finds the row by channel id, sets hasReminder on its EPG entries with the same start time,
     * and redraws only that row; no matching row means no change.
     */
    fun onReminderChanged(hasReminder: Boolean, epg: EPG) {
       channelListCategoryAdapter.run {
           val list = unmodifiableList<Any>()
           val index = list.indexOfFirst {
               (it is ChannelItemRow && it.channelId == epg.chan_id)
           }
           if (index < 0) return

           val channelItemRow = list[index] as ChannelItemRow
           channelItemRow.epgList?.filter { it.start == epg.start }
               ?.forEach { it.hasReminder = hasReminder }
           notifyArrayItemRangeChanged(index, 1)
       }
    }


    /**
     * Returns a one-based list position. In the all-channels category it is the channel's index
     * among visible channels plus one, so a missing channel gives 0. Otherwise it is the position
     * within the channel's own category, used only when that category is this one, and
     * defaultPosition in all other cases.
     */
    private fun getChannelPositionInList(channelIndex: Int, defaultPosition: Int): Int {
        val allChannelsCategory = categoryId.toString() == CategoriesUtil.CAT_ALL
        val channelCategoryId = ChannelController.getChannelCategoryId(channelIndex)
        val channelPos = if (allChannelsCategory) {
            val channelByIndex = ChannelController.getChannelByIndex(channelIndex)
            ChannelController.getAllVisibleChannels().indexOf(channelByIndex) + 1
        } else {
            ChannelController.getChannelPositionByCategory(channelCategoryId, channelIndex + 1)
        }

        return if (allChannelsCategory || categoryId == channelCategoryId) channelPos
        else defaultPosition
    }

    fun selectChannel(channelPosition: Int) {

        // Fallback position from getApproximateIndex, shifted by one.
        val defaultPosition = ChannelController.getApproximateIndex( channelPosition, categoryId) + 1
        val channelPositionInList = getChannelPositionInList(channelPosition -  1, defaultPosition)

        val listView = (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView

        if (listView == null) {
            // Before the grid view exists, the selection goes through the fragment's own
            // setSelectedPosition.
            setSelectedPosition(channelPositionInList)
        } else {
            listView.setSelectedPosition(channelPositionInList, 0)
        }
    }

    fun unlockRows(item: ChannelItemRow) {
        // Locked rows are collected before unlocking, because afterwards their lock lambda may
        // report unlocked and the filter would miss the rows that need redrawing.
        val lockedRows = channelListCategoryAdapter.unmodifiableList<Any>()
            .filter { it is ChannelItemRow && it.isLocked.invoke() == true }
        ChannelController.temporaryUnlockChannelsWithSamePin(item.channelId)

        lockedRows.forEach {
            val position = channelListCategoryAdapter.indexOf(it)
            channelListCategoryAdapter.notifyArrayItemRangeChanged(position, 1)

        }
    }
}
