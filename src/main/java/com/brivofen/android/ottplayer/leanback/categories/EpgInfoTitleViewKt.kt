/*
 * Title length limit past which the header description can lose a line.
 */
@file:JvmName("EpgInfoTitleViewKt")

package com.brivofen.android.ottplayer.leanback.categories

const val MAX_SYMBOLS_TITLE_VIEW = 25
