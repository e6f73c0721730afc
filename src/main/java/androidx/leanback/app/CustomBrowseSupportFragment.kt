/*
 * Extends the leanback browse fragment so that showing or hiding the headers also moves the start
 * margin of the scaled rows container. The container is found once the view is created.
 * showHeaders toggles the headers, expands or collapses the main fragment through reflection and
 * then sets the margin. setSelection reapplies the margin after the base class has handled the
 * selection.
 */
package androidx.leanback.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.leanback.preference.R
import androidx.leanback.widget.ScaleFrameLayout

open class CustomBrowseSupportFragment : BrowseSupportFragment() {

    /**
     * Rows container found by id in onViewCreated. It is null before that, and margin changes do
     * nothing while it is null.
     */
    private var mScaleFrameLayout: ScaleFrameLayout? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mScaleFrameLayout = view.findViewById(R.id.scale_frame)
    }

    override fun showHeaders(show: Boolean) {
        mHeadersSupportFragment.setHeadersEnabled(show)

        //code for BrowseSupportFragment.expandMainFragment(!show);
        try {
            // The expand step is looked up by name through reflection and made accessible. If the
            // lookup or the call throws, the stack trace is printed and the margin is left as it
            // was, because overrideMarginStart only runs after the invoke returns.
            val expandMethod =
                BrowseSupportFragment::class.java.getDeclaredMethod("expandMainFragment",
                    Boolean::class.java)
            expandMethod.isAccessible = true
            expandMethod.invoke(this, !show)
            overrideMarginStart(!show)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setSelection(position: Int, smooth: Boolean) {
        super.setSelection(position, smooth)
        // The main fragment counts as expanded when headers cannot be shown or are hidden. For
        // example, with headers allowed and showing, expand is false and the closed margin is
        // used.
        overrideMarginStart(!mCanShowHeaders || !mShowingHeaders)
    }

    /**
     * An expand value of true picks the open margin, and false picks the closed one.
     */
    private fun overrideMarginStart(expand: Boolean) {
        val closed: Int = getClosedMargin()
        val open: Int = getOpenMargin()
        val marginParams =
            mScaleFrameLayout?.layoutParams as? ViewGroup.MarginLayoutParams
        marginParams?.marginStart = if (expand) open else closed
        mScaleFrameLayout?.layoutParams = marginParams
    }

    protected open fun getOpenMargin(): Int {
        val res = context?.resources
        // The float dimension is truncated toward zero. Returns 0 when the fragment has no
        // context.
        return res?.getDimension(com.brivofen.android.ottplayer.R.dimen.channel_list_background_offset)?.toInt() ?: 0
    }

    protected open fun getClosedMargin(): Int {
        val context: Context = context ?: return 0

        // Reads the theme's rows start margin and falls back to the library default pixel size.
        // The TypedArray is recycled before the value is returned.
        val a =
            context.obtainStyledAttributes(com.brivofen.android.ottplayer.R.styleable.LeanbackTheme)
        val defaultMargin = context.resources.getDimensionPixelSize(
            R.dimen.lb_browse_rows_margin_start
        )
        val dimenFl = a.getDimension(com.brivofen.android.ottplayer.R.styleable.LeanbackTheme_browseRowsMarginStart, defaultMargin.toFloat())
        val margin = dimenFl.toInt()
        a.recycle()
        return margin
    }
}
