/*
 * Overrides the typeface hook of ModifiedTextView so this view draws in the Montserrat regular
 * font that FontManager hands out; the three constructors forward unchanged to the superclass.
 */
package com.brivofen.android.ottplayer.views

import android.content.Context
import android.util.AttributeSet

import com.brivofen.android.ottplayer.managers.FontManager

/**
 * A ModifiedTextView in the Montserrat font.
 */
open class MontserratTextView : ModifiedTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun initTypeface(context: Context) {
        typeface = FontManager.getInstance(context).getFont(FontManager.FontType.MONTSERRAT_REGULAR)
    }
}
