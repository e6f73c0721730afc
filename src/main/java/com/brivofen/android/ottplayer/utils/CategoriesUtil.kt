/*
 * Maps category ids to drawable resource ids for menu and category icons. Two separate id spaces
 * are used: string channel-category ids go through getChannelsCategoriesDrawable, and integer
 * program-category ids go through getCatDrawable. The Long main-menu ids belong to neither mapper.
 * Each mapper is a single `when` lookup with a fallback icon, so an unknown id never fails.
 */
package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.R

object CategoriesUtil {

    //MAIN MENU CATEGORIES
    const val CAT_SEARCH = 1L
    const val CAT_TV_CHANNELS = 2L
    const val CAT_MOST_WATCHED = 3L
    const val CAT_RECORDED = 4L
    const val CAT_VOD = 5L
    const val CAT_PROFILE = 6L

    //OTHER CATEGORIES
    const val CAT_EXIT = "17"
    const val CAT_SETTINGS = "18"
    const val CAT_EPG_GRID = "21"
    const val CAT_ALL = "7777777"

    /**
     * These are integer program-category ids read only by getCatDrawable; CAT_MYSHOWS and
     * CAT_POPULAR are public, and the rest are private.
     */
    private const val CAT_MOVIES = 100
    private const val CAT_TV_SERIES = 105
    private const val CAT_NEWS = 110
    private const val CAT_SHOW = 120
    private const val CAT_SPORT_ESSENTIALS = 130
    private const val CAT_KIDS = 140
    private const val CAT_MUSIC = 150
    private const val CAT_CULTURE = 160
    private const val CAT_JOURNALISM = 170
    private const val CAT_EDUCATION = 180
    private const val CAT_SPORT = 190
    private const val CAT_OTHERS = 210
    const val CAT_MYSHOWS = 98
    const val CAT_POPULAR = 99

    private const val CHAN_CAT_POPULAR = "0"
    private const val CHAN_CAT_MOVIES = "50"
    private const val CHAN_CAT_SPORT = "200"
    private const val CHAN_CAT_HOBBIES = "100"
    private const val CHAN_CAT_MUSIC = "300"
    private const val CHAN_CAT_NEWS = "400"
    private const val CHAN_CAT_KIDS = "500"
    private const val CHAN_CAT_DOCUMENTARY = "250"

    /**
     * A null id and CAT_ALL both give the "all" icon. An unknown id, for example "999", falls back
     * to most_watched, the same icon as CHAN_CAT_POPULAR.
     */
    fun getChannelsCategoriesDrawable(categoryId: String?): Int {
        return when (categoryId) {
            null, CAT_ALL -> R.drawable.all
            CHAN_CAT_POPULAR -> R.drawable.most_watched
            CHAN_CAT_MOVIES -> R.drawable.popcorn
            CHAN_CAT_SPORT -> R.drawable.sport
            CHAN_CAT_HOBBIES -> R.drawable.hobby
            CHAN_CAT_MUSIC -> R.drawable.music
            CHAN_CAT_DOCUMENTARY -> R.drawable.movies
            CHAN_CAT_NEWS -> R.drawable.news
            CHAN_CAT_KIDS -> R.drawable.kids
            CAT_EXIT -> R.drawable.exit
            CAT_SETTINGS -> R.drawable.settings
            else -> R.drawable.most_watched
        }
    }

    /**
     * Several ids share an icon: sport with sport essentials, and show with my shows. An id with
     * no branch, such as CAT_OTHERS (210), gives the "other" icon.
     */
    fun getCatDrawable(categoryId: Int): Int {
        return when (categoryId) {
            CAT_POPULAR -> R.drawable.most_watched
            CAT_TV_SERIES -> R.drawable.cinema
            CAT_NEWS -> R.drawable.news
            CAT_SPORT, CAT_SPORT_ESSENTIALS -> R.drawable.sport
            CAT_KIDS -> R.drawable.kids
            CAT_MUSIC -> R.drawable.music
            CAT_CULTURE -> R.drawable.culture
            CAT_JOURNALISM -> R.drawable.journalistic
            CAT_EDUCATION -> R.drawable.education
            CAT_MYSHOWS -> R.drawable.shows
            CAT_SHOW  -> R.drawable.shows
            CAT_MOVIES -> R.drawable.popcorn
            else -> R.drawable.other
        }
    }
}
