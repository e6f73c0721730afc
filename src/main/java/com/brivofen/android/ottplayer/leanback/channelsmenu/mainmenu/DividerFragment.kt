/*
 * Shows or hides the headers background that serves as the divider. From API 23 the drawable is
 * set whole; below that it is wrapped in an InsetDrawable sized from the view's width, and the
 * companion, registered as a layout listener, recomputes the inset when the view resizes.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import com.brivofen.android.ottplayer.R

/**
 * Implemented by views that can show a divider next to the headers.
 */
interface DividerFragment {

    /**
     * Toggle visibility of the divider.
     */
    fun setDividerVisibility(visible: Boolean)

    /**
     * A single companion listens for every view given to it and keeps no per-view state.
     */
    companion object : View.OnLayoutChangeListener {

        fun setBackground(value: Boolean, view: View?, context: Context?) {
            view ?: return
            context ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.background = if (value) {
                    ContextCompat.getDrawable(context, R.drawable.headers_background)
                } else null
            } else {
                // Removing first keeps the listener from being added twice to the same view.
                view.removeOnLayoutChangeListener(this)
                if (!value) {
                    view.background = null
                } else {
                    // An unmeasured view has no width yet, so the layout callback applies the
                    // inset later.
                    if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                        setBackgroundWithInsetDrawable(view)
                    }
                    // Re-applies the inset whenever the view size changes
                    view.addOnLayoutChangeListener(this)
                }
            }
        }

        // Keeps only a strip of divider width visible on the left side of the view
        private fun setBackgroundWithInsetDrawable(view: View) {
            // Right inset is view width minus divider width: a 300 px view with a 2 px divider
            // gets 298, leaving a 2 px strip drawn on the left.
            val insetDrawable = InsetDrawable(
                ContextCompat.getDrawable(view.context, R.drawable.headers_background),
                0,
                0,
                view.width - view.resources.getDimensionPixelSize(R.dimen.main_menu_divider_width),
                0
            )
            view.background = insetDrawable
            // Drawable padding would pass to the view when set as background, so it is reset to
            // zero.
            if (insetDrawable.getPadding(Rect())) {
                view.setPadding(0, 0, 0, 0)
            }
        }

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Only a size change alters the inset, so moves that keep width and height are
            // ignored.
            v?.let { view ->
                if (right - left != oldRight - oldLeft || top - bottom != oldTop - oldBottom) {
                    setBackgroundWithInsetDrawable(view)
                }
            }
        }
    }
}
