/*
 * Holds one channel row's programmes, pointer time, channel id, lock check and access level.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class EpgModel(val epgItem: MutableList<EPG>, var startTime: Long, val chanId: String, var isLocked: () -> Boolean, var access: Int) {
    /**
     * Cached lock result, refreshed by the row holder on bind and on unlock.
     */
    var gridVisibleIsLocked: Boolean = isLocked.invoke()
}
