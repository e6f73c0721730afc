/*
 * Caches EPG lists keyed by category code in a map supplied by the caller, and derives a
 * per-category popular list from the entries stored under CAT_POPULAR.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.utils.CategoriesUtil

/**
 * The map is used as given, not copied, so writes made through put are visible to whoever passed
 * it in.
 */
class CategoriesEpgHolder(private val epgMap: HashMap<Int, List<EPG>>) {

    fun put(key: Int, value: List<EPG>) {
        epgMap[key] = value
    }

    fun containsKey(key: Int): Boolean {
        return epgMap.containsKey(key)
    }

    fun getEpgList(key: Int): List<EPG>? =
        epgMap[key]

    // Popular shows of the given category, newest first; null when fewer than four
    fun getMostPopularShowsEpgList(category: Int): List<EPG>? =
        epgMap[CategoriesUtil.CAT_POPULAR]?.filter { it.majorId == category }?.takeIf { it.size >= 4 }
            ?.sortedByDescending { it.start.times(1000) }
}
