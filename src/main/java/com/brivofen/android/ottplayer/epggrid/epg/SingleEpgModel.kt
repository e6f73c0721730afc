/*
 * Wraps one EPG programme as an item of the single-row adapter.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class SingleEpgModel(val epg: EPG)
