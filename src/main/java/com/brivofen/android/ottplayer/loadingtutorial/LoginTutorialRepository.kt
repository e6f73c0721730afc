package com.brivofen.android.ottplayer.loadingtutorial

import com.brivofen.android.ottplayer.R

/**
 * The tutorial tips and loading texts of the loading screen. Each call returns the next one and
 * starts again from the first after the last.
 */
object LoginTutorialRepository {

    /**
     * Tips for a long update (the first load of the programme guide).
     */
    private val longUpdateTutorials = listOf(
        LoginTutorialModel(R.string.tutorial_title_menu, R.string.tutorial_text_menu),
        LoginTutorialModel(R.string.tutorial_title_guide, R.string.tutorial_text_guide),
        LoginTutorialModel(R.string.tutorial_title_numbers, R.string.tutorial_text_numbers),
        LoginTutorialModel(R.string.tutorial_title_archive, R.string.tutorial_text_archive),
        LoginTutorialModel(R.string.tutorial_title_reminders, R.string.tutorial_text_reminders)
    )

    /**
     * Tips for a short update.
     */
    private val shortUpdateTutorials = listOf(
        LoginTutorialModel(R.string.tutorial_title_short, R.string.tutorial_text_short)
    )

    private val loadingTextIds = intArrayOf(
        R.string.loading_text_0,
        R.string.loading_text_1,
        R.string.loading_text_2,
        R.string.loading_text_3
    )

    private var nextTutorialIndex = 0
    private var nextLoadingTextIndex = 0

    @JvmStatic
    fun getNextTutorial(isLongUpdate: Boolean): LoginTutorialModel {
        val tutorials = if (isLongUpdate) longUpdateTutorials else shortUpdateTutorials
        val tutorial = tutorials[nextTutorialIndex % tutorials.size]
        nextTutorialIndex = (nextTutorialIndex + 1) % tutorials.size
        return tutorial
    }

    @JvmStatic
    fun getNextLoadingTextId(): Int {
        val textId = loadingTextIds[nextLoadingTextIndex]
        nextLoadingTextIndex = (nextLoadingTextIndex + 1) % loadingTextIds.size
        return textId
    }
}
