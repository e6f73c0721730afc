package com.brivofen.android.ottplayer.dbupdateservice

/**
 * Posted when the EPG update has finished, or was not needed.
 */
class DbUpdateFinishedEvent
