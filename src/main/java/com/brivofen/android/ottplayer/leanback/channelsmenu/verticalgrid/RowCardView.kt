/*
 * A Leanback card that shows one channel row in the channels menu: channel number, logo, name,
 * current and next EPG entries, a progress bar and small markers. Callers fill it through the
 * setters, each of which finds its child view by id in the inflated item layout and writes one
 * value. Selection drives the look: setSelected switches borders and background at once, then
 * posts a delayed animateView on animationHandler, which runs a ResizeAnimation between
 * notSelectedSize and selectedSize and toggles extra text views and the progress bar. setSelected
 * and clearHandler drop pending callbacks on both handlers, so delayed work from an older
 * selection does not run after a newer one.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView

import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.utils.EPGInfoUtil

/**
 * Only a Context constructor is declared; the annotation suppresses lint's warning that the XML
 * inflation constructors are missing.
 */
@SuppressLint("ViewConstructor")
class RowCardView(context: Context) : BaseCardView(context) {

    /**
     * Holds the delayed resize posted by setSelected; Handler() with no arguments binds to the
     * looper of the thread that builds the view.
     */
    private var animationHandler: Handler? = null
    /**
     * Holds the delayed title scroll posted by the focus listener.
     */
    internal var scrollHandler: Handler? = null
    var channelId: String = ""
    /**
     * Pixel heights of the expanded and collapsed row, read from dimens in init and used as the
     * two ends of every resize.
     */
    var selectedSize: Int = 0
    var notSelectedSize: Int = 0

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        cardType = CARD_TYPE_MAIN_ONLY
        this.animationHandler = Handler()
        this.scrollHandler = Handler()
        val inflater = LayoutInflater.from(context)
        // Passing this as root attaches the layout to the card, which is why findViewById on the
        // card reaches every child used below.
        val mainView = inflater.inflate(R.layout.item_channel_menu_row, this)
        mainView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        selectedSize = context.resources.getDimensionPixelSize(R.dimen.channel_list_selected_size)
        notSelectedSize = context.resources.getDimensionPixelSize(R.dimen.channel_list_not_selected_size)
        // On gaining focus the title's horizontal scrolling is switched off at once and back on
        // 1000 ms later through scrollHandler; losing focus does nothing here.
        onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<TextView>(R.id.channelsMenuRowInfoTitle).setHorizontallyScrolling(false)
                    scrollHandler?.postDelayed({
                        findViewById<TextView>(R.id.channelsMenuRowInfoTitle).setHorizontallyScrolling(true)
                    }, 1000)
                }
            }
        }
    }

    fun setChannelNumber(channelNumber: String?) {
        findViewById<TextView>(R.id.channelMenuRowChannelNumber).text = channelNumber
    }

    fun setChannelLogo(channelLogo: Images?) {
        ThumbnailLoadingHelper.loadCenterLogo(findViewById(R.id.channelMenuRowChannelLogo), channelLogo)
    }

    fun setChannelName(channelName: String?) {
        findViewById<TextView>(R.id.channelsMenuChannelName).text = channelName
    }

    fun setCurrentEpgTime(time: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTime).text = time
    }

    fun setCurrentEpgTitle(title: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTitle).text = title
    }

    fun setCurrentEpgDescription(subTitle: String?) {
        findViewById<TextView>(R.id.channelsMenuRowDescription).text = subTitle
    }

    fun setCurrentEpgCategory(category: String?) {
        findViewById<TextView>(R.id.channelsMenuRowCategory).text = category
    }

    /**
     * A null epg clears the thumbnail. Otherwise the cover is loaded center-cropped at low
     * priority, sized channel_list_image_width by selectedSize, with no_info on error; the load is
     * skipped when the context is a destroyed Activity.
     */
    fun setCurrentEpgThumb(epg: EPG?, channel: ChannelItemRow? = null) {
        if (epg == null) {
            findViewById<ImageView>(R.id.channelMenuRowChannelThumb).setImageDrawable(null)
        } else {
            val imageWidth = context.resources.getDimensionPixelSize(R.dimen.channel_list_image_width)
            val options = RequestOptions()
                    .centerCrop()
                    .priority(Priority.LOW)
                    .error(R.drawable.no_info)
                    .override(imageWidth, selectedSize)
            if (context != null) {
                if (context is Activity) {
                    if ((context as Activity).isDestroyed) {
                        return
                    }
                }
                EPGInfoUtil.loadCover(context, epg, epg.thumbnail, findViewById(R.id.channelMenuRowChannelThumb), options)
            }
        }
    }

    fun setNextEpgTime(time: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTimeNext).text = time
    }

    fun setNextEpgTitle(title: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTitleNext).text = title
    }

    fun setNextEpgDescription(subTitle: String?) {
        findViewById<TextView>(R.id.channelsMenuRowDescriptionNext).text = subTitle
    }

    fun setNextEpgCategory(category: String?) {
        findViewById<TextView>(R.id.channelsMenuRowCategoryNext).text = category
    }

    /**
     * max is set before progress because ProgressBar clamps progress to max: with an old max of
     * 100, new max 3600 and progress 1800, the reverse order would leave progress at 100.
     */
    fun setEpgProgress(progress: Int, maxProgress: Int) {
        findViewById<ProgressBar>(R.id.channelsMenuSeekBar).max = maxProgress
        findViewById<ProgressBar>(R.id.channelsMenuSeekBar).progress = progress
    }

    /**
     * Focused rows show background and overlay at full alpha and hide the border line; INVISIBLE
     * keeps the line's space, so the row does not shift.
     */
    private fun changeBordersAndBackground(focused: Boolean) {
        findViewById<View>(R.id.channelsRowBackground).alpha = if (focused) 1f else 0f
        findViewById<View>(R.id.selectedOverlay).alpha = if (focused) 1f else 0f
        findViewById<View>(R.id.channelRowBorderLine).visibility = if (focused) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Set when a resize starts to the state it heads toward; animateView reads it to decide
     * whether a collapse needs animating.
     */
    var isExpanded: Boolean = false
    /**
     * Checked only when a resize ends, to decide whether a focused row shows its progress bar.
     */
    var shouldShowProgressBar: Boolean = true

    /**
     * Expanding runs 600 ms from notSelectedSize to selectedSize and makes the extra text views
     * VISIBLE; collapsing runs 500 ms the other way and makes them GONE.
     */
    private fun animateView(focused: Boolean) {
        val targetHeight = if (focused) selectedSize else notSelectedSize
        val startHeight = if (focused) notSelectedSize else selectedSize
        val visibility = if (focused) View.VISIBLE else View.GONE
        val duration = (if (focused) 600 else 500).toLong()
        // A collapsed row losing focus only needs its borders and background updated
        if (isExpanded || focused) {
            val animation = ResizeAnimation(
                    this, findViewById<ImageView>(R.id.channelMenuRowChannelThumb),
                    findViewById(R.id.channelsRowBackground), targetHeight,
                    startHeight, visibility)
            animation.duration = duration
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Flipping at start rather than end means a deselect arriving mid-expansion
                    // still sees the row as expanded and animates it back down.
                    isExpanded = focused
                    // The progress bar stays hidden while the height changes and reappears only
                    // for a focused row when shouldShowProgressBar allows it.
                    findViewById<ProgressBar>(R.id.channelsMenuSeekBar).visibility = View.INVISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<ProgressBar>(R.id.channelsMenuSeekBar).visibility = if (focused && shouldShowProgressBar) View.VISIBLE else View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            startAnimation(animation)
        } else {
            changeBordersAndBackground(focused)
        }
    }

    /**
     * Borders change immediately, but the resize waits 2000 ms when selected and 50 ms when
     * deselected. Clearing both handlers first keeps only the latest change: moving across rows
     * faster than every 2 seconds expands none of the rows passed, and a pending title scroll is
     * cancelled too.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        val delayTime = (if (selected) 2000 else 50).toLong()
        changeBordersAndBackground(selected)

        animationHandler?.removeCallbacksAndMessages(null)
        scrollHandler?.removeCallbacksAndMessages(null)

        animationHandler?.postDelayed(
            {
                animateView(selected)
            }
            , delayTime
        )
    }

    /**
     * Cancels pending resize and scroll callbacks without touching size, borders or visibility, so
     * the row stays as it currently looks.
     */
    fun clearHandler() {
        animationHandler?.removeCallbacksAndMessages(null)
        scrollHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Resizes the card, thumbnail and background to the same height each frame; willChangeBounds
     * returning true tells the animation framework the bounds change.
     */
    class ResizeAnimation(
            internal var view: View, private var imageView: View, private val background: View,
            private val targetHeight: Int, private val startHeight: Int,
            val visibility: Int) : Animation() {

        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(
                interpolatedTime: Float,
                t: Transformation) {
            // Linear blend of the two heights, e.g. start 100, target 300 and interpolatedTime 0.5
            // give 200.
            val newHeight = (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()
            view.layoutParams.height = newHeight
            imageView.layoutParams.height = newHeight
            background.layoutParams.height = newHeight

            // Text visibility is applied only above selectedSize minus animation_offset. Expanding
            // shows the texts near the end; collapsing starts above the threshold, so they go GONE
            // on the first frames.
            if (newHeight > view.context.resources.getDimensionPixelSize(R.dimen.channel_list_selected_size) - view.resources.getDimensionPixelSize(R.dimen.animation_offset)) {
                view.findViewById<TextView>(R.id.channelsMenuRowCategory).visibility = visibility
                view.findViewById<TextView>(R.id.channelsMenuRowCategoryNext).visibility = visibility
                view.findViewById<TextView>(R.id.channelsMenuRowDescription).visibility = visibility
                view.findViewById<TextView>(R.id.channelsMenuRowDescriptionNext).visibility = visibility
                view.findViewById<TextView>(R.id.channelsMenuChannelName).visibility = visibility
            }
            // Changing layoutParams alone does not resize; each view must request a new layout on
            // every frame.
            view.requestLayout()
            imageView.requestLayout()
            background.requestLayout()
        }
    }

    /**
     * Replaces the thumbnail with the given drawable resource; a later setCurrentEpgThumb call
     * overwrites it.
     */
    fun setReducedAccess(imageId: Int) {
        val thumbView = findViewById<ImageView>(R.id.channelMenuRowChannelThumb)
        thumbView.setImageDrawable(ContextCompat.getDrawable(context, imageId))
    }

    fun setNotificationVisibility(viewVisibility: Int) {
        val notificationReminder = findViewById<ImageView>(R.id.reminderImageView)
        notificationReminder.visibility = viewVisibility
    }

    /**
     * GONE rather than INVISIBLE, so a hidden marker frees its space in the layout.
     */
    fun setHDMarkerVisibility(visible: Boolean) {
        val hdMarker = findViewById<ImageView>(R.id.hdMarker)
        hdMarker.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
