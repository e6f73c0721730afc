/*
 * Process-wide font cache. A double-checked singleton holds the application context and an EnumMap
 * that is filled lazily for each FontType under a lock. Concurrent callers therefore get one
 * shared Typeface per type.
 */
package com.brivofen.android.ottplayer.managers

import android.content.Context
import android.graphics.Typeface

import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

import com.brivofen.android.ottplayer.R

import java.util.EnumMap

/**
 * Loads the app's fonts (res/font) once and hands out the same Typeface afterwards.
 */
class FontManager private constructor(context: Context) {

    enum class FontType(@FontRes val fontRes: Int) {
        MONTSERRAT_REGULAR(R.font.montserrat_regular),
        REGULAR(R.font.app_regular),
        BOLD(R.font.app_bold)
    }

    /**
     * The application context keeps the singleton from holding an activity alive.
     */
    private val appContext: Context = context.applicationContext
    private val fonts = EnumMap<FontType, Typeface>(FontType::class.java)

    fun getFont(fontType: FontType): Typeface {
        synchronized(fonts) {
            return fonts.getOrPut(fontType) {
                // The !! throws a NullPointerException if the font cannot be loaded. Nothing is
                // cached then, so the next call tries again.
                ResourcesCompat.getFont(appContext, fontType.fontRes)!!
            }
        }
    }

    companion object {
        @Volatile
        private var instance: FontManager? = null

        @JvmStatic
        fun getInstance(context: Context): FontManager {
            // The second check inside the lock makes only the first caller create the instance.
            // Its context is the one used, and later callers' contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: FontManager(context).also { instance = it }
            }
        }
    }
}
