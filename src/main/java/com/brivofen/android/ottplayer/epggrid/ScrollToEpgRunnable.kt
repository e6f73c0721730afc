package com.brivofen.android.ottplayer.epggrid

/**
 * Selects, in the focused row of the loaded grid, the programme running at timeStamp (seconds).
 * When no programme covers it, the row's current index is selected.
 */
class ScrollToEpgRunnable(private val task: GetDbEpgsTask, private val timeStamp: Long) : Runnable {

    override fun run() {
        val fragment = task.fragment
        val row = fragment.epgGridInfoList.getOrNull(fragment.currentChannelIndex) ?: return

        val index = row.epgItem.indexOfFirst { epg -> epg.start <= timeStamp && epg.stop > timeStamp }
        if (index >= 0) {
            fragment.currentEpgIndex = index
        }

        row.epgItem.getOrNull(fragment.currentEpgIndex)?.let { epg ->
            fragment.selectEpg(epg)
        }
    }
}
