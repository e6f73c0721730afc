/*
 * Shows the EPG entry published through the shared selectedEpgListenerData as a header: cover
 * background, titles, a subtitle or season text, category, rating, age label and a short
 * description. The layout is inflated during construction and the observer is registered at once.
 * It is removed on detach and added again on attach, so a detached view stops repainting. For each
 * new entry the observer fills the text views first, then the rating row, and then reads their
 * resulting visibility to choose the description's line limit.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.utils.isAvailable
import com.brivofen.android.ottplayer.utils.EPGInfoUtil

/**
 * Header view showing the details of the currently selected EPG entry.
 */
class EpgInfoTitleView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    // The layout is inflated before registering because the observer looks child views up by id,
    // and LiveData calls a newly added observer at once when an entry is already set.
    fun init() {
        inflate(context, R.layout.epg_title_info_view, this)

        selectedEpgListenerData.observeForever(epgObserver)
    }

    private val epgObserver = object : Observer<EPG> {
        override fun onChanged(epg: EPG?) {
            // Returns early, leaving all views as they were, when isAvailable reports false for
            // this context.
            if (!isAvailable(context))
                return
            // A null entry leaves the background image and its color filter from the previous
            // entry, while the text fields below are still cleared through their helpers.
            epg?.let {
                findViewById<ImageView>(R.id.epg_info_background_view)?.colorFilter = EPGInfoUtil.getColorMatrixColorFilter(it)
                EPGInfoUtil.loadCover(context, it, it.cover, findViewById(R.id.epg_info_background_view))
            }
            EPGInfoUtil.setTextOrMakeInvisible(epg?.originalTitle, findViewById(R.id.epg_original_title_text))
            EPGInfoUtil.setTextOrMakeInvisible(epg?.title, findViewById(R.id.epg_title_text))
            EPGInfoUtil.setTextOrHide(epg?.major_category, findViewById(R.id.category_title))
            setSubtitleOrNumeration(epg?.vendorsubtitle, epg?.numeration, findViewById(R.id.subtitle_text))

            handleRatings(epg, context)
            // These reads depend on the setters and handleRatings above having already run for
            // this entry.
            val isOriginalTitleAvailable = findViewById<TextView>(R.id.epg_original_title_text).visibility == View.VISIBLE
            val isTitleAvailable = findViewById<TextView>(R.id.epg_title_text).visibility == View.VISIBLE
            val isSubtitleAvailable = findViewById<TextView>(R.id.subtitle_text).visibility == View.VISIBLE
            val isCategoryAvailable = findViewById<TextView>(R.id.category_title).visibility == View.VISIBLE
            val isRatingAvailable = findViewById<ImageView>(R.id.epg_info_rating_star).visibility == View.VISIBLE
            val isAgeRatingAvailable = findViewById<TextView>(R.id.age_rating).visibility == View.VISIBLE
            // Despite its name, this is true only when the original title, title and subtitle are
            // all visible and at least one of category, rating star or age label is visible.
            val isAnyOfHeaderDetailsVisible = isOriginalTitleAvailable && isTitleAvailable && isSubtitleAvailable && (isCategoryAvailable || isRatingAvailable || isAgeRatingAvailable)
            val isTitleTooLong = findViewById<TextView>(R.id.epg_title_text).text.length > MAX_SYMBOLS_TITLE_VIEW

            // For example, a fully populated header with a 30-character title (over 25) limits the
            // description to 4 lines, while a 20-character title keeps 5.
            val maxLines = when {
                isAnyOfHeaderDetailsVisible && isTitleTooLong -> 4
                else -> 5
            }
            findViewById<TextView>(R.id.epgInfoDescriptionTextView).maxLines = maxLines
            // Falls back from shortSummary to shortText, then to an empty string, so a stale
            // description never stays.
            findViewById<TextView>(R.id.epgInfoDescriptionTextView).text = epg?.shortSummary ?: (epg?.shortText) ?: ""
        }
    }

    // This block must stay below the epgObserver declaration, since Kotlin runs initializers in
    // order and init() passes that property to observeForever.
    init {
        init()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered again after a detach (a no-op while still registered); LiveData then delivers
        // the current entry.
        selectedEpgListenerData.observeForever(epgObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The view gets no further entries until it is attached again.
        selectedEpgListenerData.removeObserver(epgObserver)
    }

    private fun setSubtitleOrNumeration(subtitle: String?, numeration: EpgNumeration?, subtitleTextView: TextView) {
        val title = EPGInfoUtil.getSeasonText(context = context, numeration = numeration, vendorSubtitle = subtitle)
        EPGInfoUtil.setTextOrHide(title, subtitleTextView)
    }

    private fun handleRatings(epg: EPG?, context: Context) {
        // A missing rating or one of exactly 0.0 hides the star, the maximum label and the value
        // together.
        if (epg?.rating?.overall == null || epg.rating?.overall == 0.0) {
            findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.GONE
            findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.GONE
            findViewById<TextView>(R.id.epg_info_rating).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_info_rating).visibility = View.VISIBLE
            // Shows the Double's default text, so 8.0 appears as "8.0".
            findViewById<TextView>(R.id.epg_info_rating).text = epg.rating?.overall.toString()
        }
        // This resets a hide left over from the previous entry before deciding again.
        findViewById<TextView>(R.id.age_rating).visibility = View.VISIBLE
        // An empty or "0" age keeps a lone "|" separator only while the rating is shown, otherwise
        // the label is hidden.
        if (epg?.ageRestriction.isNullOrEmpty() || epg?.ageRestriction == "0") {
            if (findViewById<TextView>(R.id.epg_info_rating).visibility != View.GONE) {
                findViewById<TextView>(R.id.age_rating).text = "|"
            } else findViewById<TextView>(R.id.age_rating).visibility = View.GONE
        } else {
            // For example, age "16" with a rating gives "| 16+ |", while "12+" without a rating
            // gives "| 12+".
            findViewById<TextView>(R.id.age_rating).text = buildString {
                append("| ")
                append(if (epg?.ageRestriction!!.contains("+")) epg.ageRestriction else "${epg.ageRestriction}+")
                if (findViewById<TextView>(R.id.epg_info_rating).visibility != View.GONE) append(" |")
            }
        }
    }
}
