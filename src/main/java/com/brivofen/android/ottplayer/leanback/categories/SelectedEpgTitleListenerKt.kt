/*
 * Single shared LiveData that holds the selected EPG entry, which EpgInfoTitleView observes to
 * redraw.
 */
@file:JvmName("SelectedEpgTitleListenerKt")

package com.brivofen.android.ottplayer.leanback.categories

import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.backend.rest.model.EPG

val selectedEpgListenerData = MutableLiveData<EPG>()
