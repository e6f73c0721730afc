/*
 * Formats EPG program data for display: it fills or hides text views, builds the
 * year/country/actors line, the category line and the season label, greys out programs that have
 * not started, and loads cover art with Glide. loadCover tries the program's own cover first. It
 * falls back to loadLegacyThumb when the cover is blank, when the program is live, or when Glide
 * reports a failure. loadLegacyThumb picks a live thumbnail, a recorded thumbnail or a static next
 * card. EPG start and stop are multiplied by 1000 before they are compared with
 * ServerTimeHelper.getCurrentTime, so they are treated as seconds against a millisecond clock.
 */
package com.brivofen.android.ottplayer.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

object EPGInfoUtil {
    /**
     * These are character limits for callers; the builders below cap items by count, not by
     * characters.
     */
    const val MAX_SYMBOLS_TITLE_VIEW = 33
    const val MAX_SYMBOLS_ACTORS = 67

    @SuppressLint("UseCompatLoadingForDrawables")
    fun setTextOrMakeInvisible(title: String?, titleTextView: TextView?) {
        if (title.isNullOrBlank()) {
            titleTextView?.visibility = View.INVISIBLE
        } else {
            titleTextView?.visibility = View.VISIBLE
            titleTextView?.text = title
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun setTextOrHide(text: String?, textView: TextView?) {
        if (text.isNullOrBlank()) {
            textView?.visibility = View.GONE
        } else {
            textView?.visibility = View.VISIBLE
            textView?.text = text
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun getColorMatrixColorFilter(model: EPG): ColorMatrixColorFilter {
        val cm = ColorMatrix()
        cm.setSaturation(when {
            model.start * 1000L > ServerTimeHelper.getCurrentTime() -> 0f
            else -> 1.0f
        })
        return ColorMatrixColorFilter(cm)
    }

    @SuppressLint("StringFormatMatches")
    fun getActorsText(context: Context, epg: EPG) = buildString {
        if (!epg.year.isNullOrEmpty()) append(epg.year).append(", ")
        if (!epg.country.isNullOrEmpty()) append(epg.country?.take(3)?.map{ getCountry(it) }?.joinToString(" | "))
        if (!epg.country.isNullOrEmpty() && !epg.actors.isNullOrEmpty()) append(" |")
        if (!epg.actors.isNullOrEmpty()) append(" ").append(context.getString(R.string.featuring)).append(" ").append(epg.actors?.take(5)?.joinToString(", "))
    }

    @SuppressLint("StringFormatMatches")
    fun getCategoriesText(epg: EPG) = buildString {
        // The separator " | " is also used as a prefix, so major "Film" with categories [Drama,
        // Comedy, War] gives "Film | Drama | Comedy". With no major category, the text starts with
        // " | ".
        epg.major_category?.run { if (isNotEmpty()) append(this) }
        epg.categories?.run { if (isNotEmpty()) append(take(2).joinToString(" | ", " | ")) }
        epg.ageRestriction?.run {
            // Age "12" becomes " | 12+", "16+" is kept as is, and "0" is skipped.
            if (isNotEmpty() && this != "0") append(" | ").append(when {
                contains("+") -> epg.ageRestriction
                else -> "${epg.ageRestriction}+"
            })
        }
        epg.rating?.run {
            if (overall != null && overall > 0.0) append(" | ")
        }
    }

    @SuppressLint("StringFormatMatches")
    fun getSeasonText(context: Context, numeration: EpgNumeration?, vendorSubtitle: String?): String? {
        // An empty number or "0" counts as absent. Season "2" with episode "0" uses
        // season_pattern. When both are absent, vendorSubtitle is returned and may be null.
        val seasonIsEmpty = numeration?.seasonNumber.isNullOrEmpty() || numeration?.seasonNumber == "0"
        val episodeIsEmpty = numeration?.episodeNumber.isNullOrEmpty() || numeration?.episodeNumber == "0"

        return if (!seasonIsEmpty && !episodeIsEmpty){
            context.getString(R.string.season_episode_pattern, numeration?.seasonNumber, numeration?.episodeNumber)
        }else if (!seasonIsEmpty){
            context.getString(R.string.season_pattern, numeration?.seasonNumber)
        }else if (!episodeIsEmpty){
            context.getString(R.string.episode_pattern, numeration?.episodeNumber)
        }else{
            vendorSubtitle
        }
    }

    /**
     * Known codes and a few spelled-out names map to display names; any other value is returned
     * unchanged, and null gives "".
     */
    private fun getCountry(rawCountry: String?): String {
        return if (rawCountry == null) ""
        else when (rawCountry) {
            "F" -> "Франция"
            "GB" -> "Великобритания"
            "CHN" -> "Китай"
            "Velika Britanija" -> "Великобритания"
            "USA" -> "САЩ"
            "BUL" -> "България"
            "Italija" -> "Италия"
            "COR" -> "Корея"
            "E" -> "Испания"
            "J" -> "Япония"
            "CDN" -> "Канада"
            "HK" -> "Хонгконг"
            "RUS" -> "Русия"
            "DK" -> "Дания"
            "I" -> "Италия"
            "IRL" -> "Ирландия"
            "CZ" -> "Чехия"
            "NL" -> "Нидерландия"
            "D" -> "Германия"
            "A" -> "Австрия"
            "CH" -> "Швейцария"
            "TRK" -> "Турция"
            "MEX" -> "Мексико"
            "SU" -> "СССР"
            "CS" -> "Чехословакия"
            "PHI" -> "Филипини"
            "UA" -> "Украйна"
            "LUX" -> "Люксембург"
            "FIN" -> "Финландия"
            "PUR" -> "Пуерто Рико"
            "BRS" -> "Беларус"
            "AUS" -> "Австралия"
            else -> rawCountry
        }
    }

    fun loadCover(
        context: Context,
        epg: EPG,
        cover: String?,
        targetImage: ImageView,
        options: RequestOptions? = null
    ) {
        // A caller's options are used as given; the no_info error drawable is added only to the
        // default options.
        val opts = options ?: RequestOptions()
            .error(R.drawable.no_info)
        // A live program skips its cover and goes straight to the live thumbnail.
        if (!cover.isNullOrBlank() && !epg.isCurrent) {
            Glide.with(context)
                .load(cover)
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        //Important to run on UI Thread
                        Handler(Looper.getMainLooper()).post {
                            loadLegacyThumb(epg, context, targetImage, opts)
                        }
                        // Returning true marks the failure as handled, so Glide does not apply its
                        // own error drawable over the fallback load.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the loaded cover into the view as usual.
                        return false
                    }
                })
                .apply(opts)
                .into(targetImage)
        } else {
            loadLegacyThumb(epg, context, targetImage, opts)
        }
    }

    private fun loadLegacyThumb(
        epg: EPG,
        context: Context,
        targetImage: ImageView,
        errorOptions: RequestOptions
    ) {
        // A live program gets a thumbnail at the current server second. A program that has ended
        // gets a thumbnail at its start time. A program that has not ended gets the static
        // card_next drawable, with no Glide request.
        if (epg.isCurrent) {
            val thumbForLive = ChannelController.getThumbForLive(
                epg.chan_id,
                ServerTimeHelper.getCurrentTimeInSeconds()
            )
            Glide.with(context)
                .load(thumbForLive)
                .apply(errorOptions)
                .into(targetImage)
        } else if (epg.stop * 1000 < ServerTimeHelper.getCurrentTime()) {
            val thumbForVod = ChannelController.getThumbForVod(
                epg.chan_id,
                epg.start
            )
            Glide.with(context)
                .load(thumbForVod)
                .apply(errorOptions)
                .into(targetImage)
        } else {
            targetImage.setImageDrawable(context.getDrawable(R.drawable.card_next))
        }
    }
}
