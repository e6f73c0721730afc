/*
 * A ViewPager that lets an owner veto a page change and otherwise animates the change as a fake
 * drag. setCurrentItem first asks the listener. If the listener does not consume the change and
 * the target differs, a ValueAnimator running from 0 to the view width feeds per-frame pixel
 * deltas to fakeDragBy. The drag ends when the animation ends or is cancelled. Key events are
 * swallowed while a fake drag runs, so no second navigation can start mid-flip.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.animation.DecelerateInterpolator

import androidx.viewpager.widget.ViewPager

import com.brivofen.android.ottplayer.R

class ChannelListBrowseMainFragmentViewPager : ViewPager {
    /**
     * Last animated value, so each frame drags only by the difference from the previous frame.
     */
    private var mLastDragPosition = 0
    private var mFakeDragAnimator: Animator? = null
    var onSetCurrentItemListener: OnSetCurrentItemListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // The listener may consume the change; otherwise the page flip is animated with a fake drag.
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (onSetCurrentItemListener?.onSetCurrentItem(item) != true && item != currentItem) {
            // Always moves one page, with the direction taken from comparing the target to the
            // current page.
            fakeDragToItem(item > currentItem, 1)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (isFakeDragging) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    private fun fakeDragToItem(forward: Boolean, pageCount: Int) {
        // Cancelling a running animator ends its fake drag through onAnimationCancel before the
        // new one begins.
        mFakeDragAnimator?.cancel()
        mFakeDragAnimator = null
        mLastDragPosition = 0
        // If beginFakeDrag fails, nothing animates and the page does not change.
        if (beginFakeDrag()) {
            mFakeDragAnimator = getFakeDragAnimator(forward, pageCount).apply { start() }
        }
    }

    private fun getFakeDragAnimator(forward: Boolean, pageCount: Int): Animator {
        val duration = context.resources.getInteger(R.integer.channel_list_main_fragment_page_flip_animation_duration_ms)
        return ValueAnimator.ofInt(0, width).apply {
            this.duration = duration.toLong()
            // Each repeat covers one more page width; a pageCount of 1 gives no repeats.
            repeatCount = pageCount - 1
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                (animation.animatedValue as? Int)?.let { it ->
                    it.toFloat().let {
                        // For example, animated values 0, 120, 300 give drags of 120 and then 180.
                        val dragBy = it - mLastDragPosition
                        mLastDragPosition = it.toInt()
                        if (dragBy > 0f) {
                            // Negative offsets for forward, since dragging content leftward moves
                            // to the next page.
                            fakeDragBy(dragBy * if (forward) -1 else 1)
                        }
                    }
                }
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                }

                // Settles the finished page, then restarts from offset 0 so the next width is
                // dragged afresh.
                override fun onAnimationRepeat(animation: Animator) {
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                    mLastDragPosition = 0
                    beginFakeDrag()
                }
            })
        }
    }

    interface OnSetCurrentItemListener {
        fun onSetCurrentItem(item: Int): Boolean
    }
}
