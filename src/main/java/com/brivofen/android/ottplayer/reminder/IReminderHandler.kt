package com.brivofen.android.ottplayer.reminder

import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

/**
 * Implemented by the screen that announces due reminders (registered with
 * ReminderHelper.registerAlarmHandler).
 */
interface IReminderHandler {
    fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long)
}
