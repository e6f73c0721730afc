package com.brivofen.android.ottplayer.leanback

import java.util.Locale

object LanguageFormatterUtil {

    /**
     * An ISO 639 code ("eng", "bg") becomes its English name ("English", "Bulgarian"). Anything
     * else, such as "Default" or "Track 2", comes back unchanged.
     */
    @JvmStatic
    fun formatLanguage(language: String): String {
        if (!language.matches(Regex("[a-zA-Z]{2,3}"))) {
            return language
        }
        // A three-letter code is looked up by its two-letter form where it has one ("deu" is "de").
        val code = Locale.getISOLanguages().firstOrNull { Locale(it).isO3Language == language.lowercase(Locale.ENGLISH) } ?: language
        val name = Locale(code).getDisplayLanguage(Locale.ENGLISH)
        return if (name.isNullOrEmpty() || name.equals(language, ignoreCase = true)) {
            language
        } else {
            name.substring(0, 1).uppercase(Locale.ENGLISH) + name.substring(1)
        }
    }
}
