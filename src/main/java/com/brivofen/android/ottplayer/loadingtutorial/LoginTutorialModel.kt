package com.brivofen.android.ottplayer.loadingtutorial

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

import androidx.annotation.StringRes

/**
 * One tutorial tip shown on the loading screen: a bold title followed by the tip's text.
 */
class LoginTutorialModel(@StringRes val titleId: Int, @StringRes val textId: Int) {

    fun getTutorialText(context: Context): CharSequence {
        val title = context.getString(titleId)
        val text = SpannableStringBuilder(title)
        text.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append("\n").append(context.getString(textId))
        return text
    }
}
