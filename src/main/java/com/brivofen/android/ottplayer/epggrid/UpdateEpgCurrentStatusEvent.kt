package com.brivofen.android.ottplayer.epggrid

/**
 * Posted every minute by the grid, so each cell recolours itself as past, current or future.
 */
class UpdateEpgCurrentStatusEvent
