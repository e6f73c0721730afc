package com.brivofen.android.ottplayer.leanback.activity

import com.brivofen.android.ottplayer.base.BaseActivity

/**
 * Base of the leanback screens (channels menu, categories, settings, search, welcome). Being a
 * BaseActivity it also closes on ExitAppUtil's broadcast.
 */
open class LeanbackActivity : BaseActivity()
