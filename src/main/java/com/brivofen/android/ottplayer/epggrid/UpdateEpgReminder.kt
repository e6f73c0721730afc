/*
 * Holds a single EPG entry and declares no behaviour of its own.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class UpdateEpgReminder(val epg: EPG)
