/*
 * Builds a Leanback browse screen with a headers column and a main fragment for each PageRow.
 * Subclasses supply the UI, the categories, the header presenters and the fragment factory, and
 * these hooks are all called from onActivityCreated. Header presenters made by the selector are
 * kept in iconPresenters, receive main-menu header transitions and are released in onDestroy.
 * Header transitions toggle the main fragment's divider and publish the title through
 * onTitleChangedListener. onViewCreated wraps the frame's focus listeners, and onBack lets the
 * main fragment consume back before the headers are reopened.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.graphics.Rect
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.CustomBrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.BackStackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.HeadersTransitionEvent

abstract class AbstractBrowseFragment : CustomBrowseSupportFragment(), DividerFragment, BackStackFragment{
    protected var rowsAdapter: ArrayObjectAdapter = ArrayObjectAdapter()
    protected var rowTitle = ""
    var onTitleChangedListener: ((String) -> Unit)? = null
    var innerObserver: MutableLiveData<Unit>? = null
    var mainMenuHeadersTransitionObserver: MutableLiveData<HeadersTransitionEvent>? = null
    /**
     * Passed to each header presenter created after it changes; it holds the inverse of the main
     * menu's last withHeaders value.
     */
    var focused: Boolean = true
    /**
     * Kept so that onCreateView can reapply the last requested divider background to a recreated
     * view.
     */
    private var dividerVisibility: Boolean = false
    /**
     * A new presenter is appended on every getPresenter call for a plain row, so the list holds
     * each one created while this fragment lives.
     */
    private val iconPresenters = ArrayList<IconHeaderItemPresenter>()

    override fun getOpenMargin(): Int {
        return 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            // Applies the stored divider state as soon as the view exists, before any later
            // setDividerVisibility call.
            DividerFragment.setBackground(dividerVisibility, it, context)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subclass setup and category loading run before the PageRow factory is registered and
        // before the header presenter selector is set.
        setupUi()
        getCategories()

        // The isAttached check keeps the activity's BackgroundManager from being attached a second
        // time.
        BackgroundManager.getInstance(activity).apply { if (!isAttached) attach(activity?.window) }
        mainFragmentRegistry.registerFragment(PageRow::class.java, getFragmentFactory())


        // Section rows get a title presenter and divider rows an invisible one; any other item is
        // cast to Row, so a non-Row item throws.
        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter {
                return when {
                    item is SectionRow -> TitleHeaderItemPresenter()
                    item is DividerRow -> InvisibleDividerItemPresenter()
                    else -> getHeaderPresenter(item as Row, focused).apply { iconPresenters.add(this) }
                }
            }
        })

        mainMenuHeadersTransitionObserver?.observe(this, Observer {
            it?.let {
                // For example, the main menu opening its headers (withHeaders true) makes focused
                // false for presenters created afterwards.
                this.focused=!it.withHeaders
                iconPresenters.forEach { presenter -> presenter.onMainMenuHeadersTransition(it.start, it.withHeaders) }
            }
        })

        setBrowseTransitionListener(object : BrowseTransitionListener() {
            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                val mainFragment = mainFragment

                // The divider is shown when headers start opening but hidden only after they
                // finish closing, so it stays visible for the whole transition.
                if (withHeaders && mainFragment is DividerFragment) {
                    mainFragment.setDividerVisibility(true)
                }
                if(withHeaders) onTitleChangedListener?.invoke("")
            }

            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                val mainFragment = mainFragment

                if (!withHeaders && mainFragment is DividerFragment) {
                    mainFragment.setDividerVisibility(false)
                }
                // With rowTitle "Movies", the listener receives "/ Movies" once the headers are
                // hidden; opening them clears the title to "".
                if(!withHeaders) onTitleChangedListener?.invoke("/ $rowTitle")
            }
        })
    }


    override fun onResume() {
        super.onResume()
        // On each resume, the search affordance is removed and the main fragment is not scaled.
        setOnSearchClickedListener(null)
        enableMainFragmentScaling(false)

        headersSupportFragment?.verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_HIGH_EDGE
        // -1 is Leanback's value for a disabled percent offset, so the headers grid aligns only to
        // its high edge.
        headersSupportFragment?.verticalGridView?.setWindowAlignmentOffsetPercent(-1.0f)
        headersSupportFragment?.bridgeAdapter?.let {
            // Header items get a focus highlight with scaling turned off.
            FocusHighlightHelper.setupHeaderItemFocusHighlight(
                it,
                false
            )
        }

        animateHeadersIn()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keep descendants from taking focus briefly, then let them take it first again.
        (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        view.postDelayed({ (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS }, 100L)
        val browseFrameLayout = view.findViewById<View>(R.id.browse_frame) as? BrowseFrameLayout

        // The framework's listener is captured so the wrapper can delegate to it.
        val childFocusListener = browseFrameLayout?.onChildFocusListener

        browseFrameLayout?.onChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {
            override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
                var isVisible = true
                // With headers hidden and no main fragment view to receive focus, the request is
                // reported as handled (true) instead of being passed on; otherwise it is delegated
                // and falls back to false.
                if (headersState === HEADERS_HIDDEN) {
                    var fragmentVisible = true
                    if (mainFragment == null || mainFragment?.view == null) fragmentVisible = false
                    isVisible = fragmentVisible
                }
                return if (isVisible) {
                    childFocusListener?.onRequestFocusInDescendants(direction, previouslyFocusedRect) ?: false
                } else true
            }

            override fun onRequestChildFocus(child: View, focused: View) {
                childFocusListener?.onRequestChildFocus(child, focused)
            }
        }

        val defaultOnFocusSearchListener =  browseFrameLayout?.onFocusSearchListener

        browseFrameLayout?.onFocusSearchListener = object : BrowseFrameLayout.OnFocusSearchListener {
            override fun onFocusSearch(focused: View, direction: Int): View? {
                // Moving focus toward the headers side notifies the inner observer.
                val towardsHeaders = if (ViewCompat.getLayoutDirection(focused) == ViewCompat.LAYOUT_DIRECTION_RTL) View.FOCUS_RIGHT else View.FOCUS_LEFT
                if (isShowingHeaders && direction == towardsHeaders) {
                    innerObserver?.value = Unit
                }
                // The observer is only notified; the focus result always comes from the default
                // listener.
                return defaultOnFocusSearchListener?.onFocusSearch(focused, direction)
            }
        }

        view.postDelayed(
            {
                // The headers grid background is cleared after the same 100 ms delay as the focus
                // unblocking.
                headersSupportFragment?.verticalGridView?.background=null
            },100)
    }

    protected abstract fun setupUi()

    protected abstract fun getHeaderPresenter(item: Row, focused: Boolean) : IconHeaderItemPresenter

    protected abstract fun getFragmentFactory(): FragmentFactory<Fragment>

    protected abstract fun getCategories()

    protected open fun getCategoryDrawableId(currentPosition: Int): Int? = null

    override fun onDestroy() {
        super.onDestroy()
        // Each presenter is told the fragment is gone, then the list is emptied so no references
        // remain.
        this.iconPresenters.forEach { it.onFragmentDestroy() }
        this.iconPresenters.clear()
    }

    private fun animateHeadersIn() {
        headersSupportFragment?.let { headersFragment ->
            val verticalGridView = headersFragment.verticalGridView ?: return
            // Resetting alpha to 0 before showing the grid makes every resume fade the headers in
            // from transparent over 150 ms; setListener(null) drops any listener left on the
            // view's animator.
            verticalGridView.visibility = View.GONE
            verticalGridView.alpha = 0f
            verticalGridView.visibility = View.VISIBLE
            verticalGridView.animate().alpha(1f).setDuration(150).setListener(null)
        }
    }

    /**
     * The main fragment consumes back first; otherwise hidden headers are reopened and back is
     * consumed; false only when headers already show.
     */
    override fun onBack(): Boolean {
        val mainFragment = mainFragment
        if (mainFragment is BackStackFragment) {
            if (mainFragment.onBack()) {
                return true
            }
        }
        if (!isShowingHeaders) {
            startHeadersTransition(true)
            return true
        }
        return false
    }

    override fun createEntranceTransition(): Any? {
        return TransitionInflater.from(context).inflateTransition(R.transition.fade)
    }

    override fun setDividerVisibility(visible: Boolean) {
        // Stored as well as applied so the state survives view recreation.
        dividerVisibility = visible
        DividerFragment.setBackground(visible, view, context)
    }
}
