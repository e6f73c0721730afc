package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment

/**
 * Blank page for header rows that have no content of their own.
 */
class EmptyFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter
}
