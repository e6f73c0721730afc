package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import androidx.leanback.widget.GuidanceStylist

import com.brivofen.android.ottplayer.R

/**
 * Guidance panel of the settings guided steps: an icon (subtitle_image) above a title
 * (subtitle_title), both filled in by the fragment.
 */
class TimeViewSettingsGuidanceStylist : GuidanceStylist() {

    override fun onProvideLayoutId(): Int {
        return R.layout.settings_guidance_view
    }
}
