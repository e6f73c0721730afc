/*
 * Hosts a two-page pager inside a Leanback browse screen. Page 0 is a channel grid for one
 * category, and page 1 is an archive/EPG list for the channel last selected in that grid. A
 * selection listener on the grid stores the selected row. The pager asks this fragment before each
 * page change, so a locked or inaccessible channel can block leaving the grid, and a locked
 * channel can open a password dialog first. Selecting page 1 loads that channel's data and reports
 * a title suffix, while returning to page 0 resets the archive page and clears the title. Pager
 * and reminder listeners are attached in onStart and detached in onStop.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.viewpager.widget.ViewPager

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.BackStackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelListCategoryFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.utils.ToastUtil

import org.greenrobot.eventbus.EventBus

class ChannelListBrowseMainFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider, DividerFragment,
    BackStackFragment {
    var mPager: ChannelListBrowseMainFragmentViewPager? = null
    private var mPagerAdapter: PagerAdapter? = null
    /**
     * Stays -1 only when there is no arguments bundle; a bundle without the key gives 0 from
     * getLong.
     */
    private var mCategoryId: Long = -1
    var onTitleChangedListener: ((title: String) -> Unit)? = null
    /**
     * Both child pages are created once per fragment instance and handed out by the adapter, so
     * they outlive view recreation.
     */
    var mChannelListFragment = ChannelListCategoryFragment()
    private var mChannelArchiveFragment = ChannelListEpgFragment()
    /**
     * Set by the grid's selection listener and null when the selected item is not a
     * ChannelItemRow; page 1 loading and the page-change gate both read it.
     */
    private var mChannelItemRow: ChannelItemRow? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mCategoryId = arguments?.getLong("category_id") ?: -1
        // Passed on here so the grid already knows its category when the pager first shows it.
        mChannelListFragment.categoryId = mCategoryId

        // The child fragment manager nests both pages inside this fragment.
        mPagerAdapter = PagerAdapter(childFragmentManager)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.channel_list_pager, container, false)
        // If the inflated root is not the custom pager, mPager stays null and no view is returned.
        mPager = (view as? ChannelListBrowseMainFragmentViewPager)?.also {
            it.adapter = mPagerAdapter
            // Reapplies divider state that setDividerVisibility may have recorded before the view
            // existed.
            DividerFragment.setBackground(dividerVisibility, it, context)
        }
        return mPager
    }

    override fun onStart() {
        super.onStart()
        mPager?.addOnPageChangeListener(mOnPageChangeListener)
        mPager?.onSetCurrentItemListener = mOnSetCurrentItemListener
        // Forwards reminder changes made on the archive page to the grid so its rows reflect them.
        mChannelArchiveFragment.onReminderChangeListener = { id, popup ->
            mChannelListFragment.onReminderChanged(id, popup)
        }
    }

    override fun onStop() {
        super.onStop()
        mPager?.removeOnPageChangeListener(mOnPageChangeListener)
        mPager?.onSetCurrentItemListener = null
        mChannelArchiveFragment.onReminderChangeListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPager = null
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return BrowseSupportFragment.MainFragmentAdapter<Fragment>(this).also {
            it.setScalingEnabled(true)
        }
    }

    /**
     * Cached so that onCreateView can apply it to a view created later.
     */
    private var dividerVisibility: Boolean = false
    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(visible, view, context)
    }

    /**
     * On page 1, Back returns to the grid and consumes the event. With no view, the comparison is
     * null, so it also reports true without moving.
     */
    override fun onBack(): Boolean {
        return if (mPager?.currentItem == 0) {
            false
        } else {
            mPager?.currentItem = 0
            true
        }
    }

    private val mOnPageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        mChannelArchiveFragment.reset()
                        onTitleChangedListener?.invoke("")
                    }
                    1 -> {
                        // With no selected row or a null channelId, page 1 shows without loading
                        // and the title is left unchanged.
                        mChannelItemRow?.let { row ->
                            row.channelId?.let { channelId ->
                                mChannelArchiveFragment.selectedChannelId = channelId
                                mChannelArchiveFragment.loadData()
                                // For example, a channel named News yields " / News".
                                onTitleChangedListener?.invoke(" / ${row.channelName}")
                            }
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }

    private val mOnSetCurrentItemListener =
        object : ChannelListBrowseMainFragmentViewPager.OnSetCurrentItemListener {
            // Returning true tells the pager to skip its own flip. Checks run only while the grid,
            // page 0, is showing.
            override fun onSetCurrentItem(item: Int): Boolean {
                mPager?.let { pager ->
                    if (pager.currentItem == 0) {
                        mChannelItemRow?.let { row ->
                            ChannelController.getChannelItemByID(row.channelId)?.let { channelItem ->
                                if (row.isLocked.invoke() == true) {
                                    ChannelPasswordDialogFragment.newInstance(channelItem)
                                        .apply {
                                            // The dialog cannot be dismissed, so the user must
                                            // enter a password.
                                            isCancelable = false
                                            setOnPasswordCheckListener(object :
                                                ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                                                override fun onPasswordCheck(isValidPassword: Boolean) {
                                                    if (isValidPassword) {
                                                        // Unlocking the row first means later flips for this
                                                        // channel skip the dialog.
                                                        mChannelListFragment.unlockRows(row)
                                                        pager.currentItem = item
                                                    }
                                                }
                                            })
                                        }.show(fragmentManager, "")
                                    // Keys go to the dialog now, so the menu must not close itself
                                    // meanwhile.
                                    EventBus.getDefault().post(StopHandlerEvent())
                                    // Consumed now; the flip happens later from the dialog
                                    // callback, and only for a valid password.
                                    return true
                                } else if (channelItem.access == 0) {
                                    context?.let {
                                        val message = it.getString(R.string.no_access_channel)
                                        ToastUtil.showStyledToastMessage(it, message, -1)
                                    }
                                    return true
                                }
                            }
                        }
                    }
                }
                // Reached when not on page 0, with no selected row, with an unknown channel, or
                // with an unlocked accessible channel.
                return false
            }
        }

    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                mChannelListFragment.also {
                    // A new selection listener is added on every getItem call for page 0.
                    it.addOnItemViewListener(object : OnItemViewSelectedListener {
                        override fun onItemSelected(
                            itemViewHolder: Presenter.ViewHolder?,
                            item: Any?,
                            rowViewHolder: RowPresenter.ViewHolder?,
                            row: Row?
                        ) {
                            mChannelItemRow = item as? ChannelItemRow
                        }
                    })
                }
            } else {
                mChannelArchiveFragment
            }
        }

        override fun getCount(): Int {
            // Fixed at two pages: the grid and the archive list.
            return 2
        }
    }
}
