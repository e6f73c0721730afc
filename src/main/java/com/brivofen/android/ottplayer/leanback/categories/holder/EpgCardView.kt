/*
 * Leanback card that shows one EPG programme. Construction inflates the layout once and caches the
 * main views in fields; after that, `update()` fills the card from an EPG model for each bind.
 * That fill covers the cover image, a scrolling title, a date and time line with a live or next
 * label, the channel logo, the rating, the season badge and the reminder icon. The rating, season
 * and selection views are looked up by id on every call rather than cached. `clear()` removes the
 * cover and logo drawables.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.BaseCardView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Rating
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.TimeUtil

open class EpgCardView(context: Context) : BaseCardView(context) {

    /**
     * These references are filled once by `initViews()` from the inflated layout; `init` runs it
     * during construction, so they are set before any `update()` call.
     */
    private var mainImageView: ImageView? = null
    private var channelLogo: ImageView? = null
    private var searchIcon: ImageView? = null
    /**
     * Callers outside the class can read the title view, but only `initViews()` assigns it.
     */
    var titleView: TextView? = null
        private set
    private var contentView: TextView? = null
    private var rootView: ViewGroup? = null
    private var contentField: ViewGroup? = null
    private var reminderView: View? = null

    /**
     * Holds the last model passed to `update()`, null included, because the assignment comes
     * before the null check.
     */
    var epgModel: EPG? = null

    init {
        initViews()
    }

    private fun initViews() {
        // Inflates with attach-to-root true, so the layout's views become children of this card,
        // which is why the `findViewById` calls below can run on this card.
        LayoutInflater.from(context).inflate(R.layout.epg_card_layout, this, true)
        isFocusable = true

        mainImageView = findViewById(R.id.main_image)
        channelLogo = findViewById(R.id.channel_logo)
        searchIcon = findViewById(R.id.search_icon)
        titleView = findViewById(R.id.title_text)
        contentView = findViewById(R.id.content_text)
        contentField = findViewById(R.id.info_field)
        rootView = findViewById(R.id.cardContainer)
        reminderView = findViewById(com.brivofen.android.ottplayer.elemental.R.id.reminderImageView)
    }

    fun getContentField(): ViewGroup? {
        return contentField
    }

    fun getContentView(): TextView? {
        return contentView
    }

    fun setReminderViewVisibility(visibility: Int) {
        reminderView?.visibility = visibility
    }

    /**
     * Returns the inner card container instead of the top-level view root, so callers asking this
     * card for its root view get that container.
     */
    override fun getRootView(): ViewGroup? {
        return rootView
    }

    fun updateSearchIconVisibility(visible: Boolean) {
        searchIcon?.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    fun update(model: EPG?, isWithLogos: Boolean) {
        epgModel = model
        // On a null model only `epgModel` is cleared; every view keeps what the previous bind put
        // there.
        if (model == null) return
        updateMainImage(model)
        val epgType = getEpgType(model.start, model.isCurrent)
        titleView?.text = model.title

        titleView?.ellipsize = TextUtils.TruncateAt.MARQUEE
        titleView?.isSingleLine = true
        titleView?.marqueeRepeatLimit = 5
        // A marquee scrolls only while its view is selected, so the title copies the card's
        // current selected state; it scrolls at most 5 times.
        titleView?.setSelected(isSelected)
        updateTime(model.start, model.stop, epgType)
        updateChannelLogo(isWithLogos, ChannelController.getChannelItemByID(model.chan_id))
        updateRating(model.rating)
        updateSeasonText(model.numeration)
        val reminderVisibility = if (model.isHasReminder) View.VISIBLE else View.GONE
        reminderView?.visibility = reminderVisibility

        // The color filter is chosen from the whole model and set after the cover load has been
        // started.
        mainImageView?.colorFilter = EPGInfoUtil.getColorMatrixColorFilter(model)
    }

    private fun updateSeasonText(numeration: EpgNumeration?) {
        findViewById<TextView>(R.id.epg_card_season).text =
            EPGInfoUtil.getSeasonText(context, numeration, "")
        // The bottom gradient is shown only when the season text that was just set is non-empty.
        val hideSeasonBottom = findViewById<TextView>(R.id.epg_card_season).text.isEmpty()
        val visibilityBottom = if (hideSeasonBottom) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.epg_card_bottom_gradient).visibility = visibilityBottom
    }

    private fun updateRating(rating: Rating?) {
        val ratingValue = rating?.overall
        // All three rating views are hidden first, so a reused card never keeps an old rating;
        // they come back only for an overall value above 0, so null or 0 leaves them hidden.
        findViewById<ImageView>(R.id.rating_star_icon).visibility = View.GONE
        findViewById<TextView>(R.id.epg_card_rating_max).visibility = View.GONE
        findViewById<TextView>(R.id.epg_card_rating).visibility = View.GONE

        if (ratingValue != null && ratingValue > 0) {
            findViewById<TextView>(R.id.epg_card_rating).text = ratingValue.toString()
            findViewById<ImageView>(R.id.rating_star_icon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_card_rating_max).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_card_rating).visibility = View.VISIBLE
        }
    }

    private fun updateChannelLogo(isWithLogo: Boolean?, channelItem: ChannelItem?) {
        // The logo is hidden only when `isWithLogo` is explicitly false; null or true shows it. If
        // no channel item is found, the view stays visible with whatever image it already had.
        if (isWithLogo != null && !isWithLogo) {
            channelLogo?.visibility = View.GONE
        } else {
            channelLogo?.visibility = View.VISIBLE
            channelItem?.let { channelLogo?.let { logo ->
                ThumbnailLoadingHelper.loadLeftLogo(
                    logo, it.images)
            } }
        }
    }

    private fun updateTime(start: Long?, stop: Long?, epgType: EpgType) {
        if (start == null || stop == null) {
            return
        }

        // EPG times are in seconds
        val formattedDate: String = FormatterHelper.getDayMonthFormatShort(start * 1000)
        val time = TimeUtil.formatDateHHmm(start * 1000)
        val end = TimeUtil.formatDateHHmm(stop * 1000)
        // For example, `start` 3600 becomes 3,600,000 ms before formatting, and both HH:mm strings
        // are passed into the `duration_format` resource.
        val duration = String.format(context.getString(R.string.duration_format), time, end)
        val mainLabel = getLabelForEpg(epgType)
        updateContentView(formattedDate, duration, mainLabel)
    }

    private fun getLabelForEpg(epgType: EpgType): SpannableString {
        val label = " • ${context.getString(R.string.epg_card_live_label)}"
        var mainLabel = SpannableString(label)
        // The label starts with the three-character separator " • ", so red applies from index 3
        // to the end, only to the live text; the 1f size span on the separator leaves its size
        // unchanged.
        mainLabel.setSpan(ForegroundColorSpan(Color.RED), 3, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        mainLabel.setSpan(RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        when (epgType) {
            Current -> {
                // keeps the live label
            }
            Future -> {
                // The next label replaces the live one entirely and carries no red span.
                mainLabel = SpannableString(" • ${context.getString(R.string.epg_card_next_label)}")
                mainLabel.setSpan(RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            Vod -> {
                // Past or undated programmes get an empty label, so the content line ends after
                // the time range.
                mainLabel = SpannableString("")
            }
        }
        return mainLabel
    }

    private fun updateContentView(date: String, duration: String, label: SpannableString) {
        val dateSpan: Spannable = SpannableString("$date • ")
        val timeSpan: Spannable = SpannableString(duration)
        // Covers the separator after the date; a relative size of 1f keeps the normal size.
        dateSpan.setSpan(RelativeSizeSpan(1f), date.length, date.length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentView?.text = SpannableStringBuilder()
            .append(dateSpan).append(timeSpan).append(label)
    }

    private fun updateMainImage(epg: EPG) {
        mainImageView?.let {
            EPGInfoUtil.loadCover(context, epg, epg.thumbnail, it)
        }
    }

    fun clear() {
        mainImageView?.setImageDrawable(null)
        channelLogo?.setImageDrawable(null)
    }

    private fun getEpgType(start: Long?, isCurrent: Boolean): EpgType {
        if (start != null) {
            // `isCurrent` wins over the start time. Otherwise a start later than server time (for
            // example now + 60 s) gives `Future`, and an earlier or equal start gives `Vod`.
            return if (isCurrent) Current else if (start > ServerTimeHelper.getCurrentTimeInSeconds()) Future else Vod
        }
        return Vod
    }

    fun setSelectedBackground(selected: Boolean) {
        findViewById<ImageView>(R.id.selected_background_image).visibility = if (selected) View.VISIBLE else View.GONE
    }
}
