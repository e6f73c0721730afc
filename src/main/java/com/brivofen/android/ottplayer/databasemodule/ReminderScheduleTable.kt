package com.brivofen.android.ottplayer.databasemodule

/**
 * One reminder per programme start: inserting a reminder at a start that already has one replaces
 * it (the conflict dialog's override).
 */
const val REMINDER_TABLE_NAME = "reminder_schedule"
const val REMINDER_COLUMN_ID = "_id"
const val REMINDER_COLUMN_CHANNEL_ID = "channel_id"
const val REMINDER_COLUMN_START_TIME = "start_time"
const val REMINDER_COLUMN_EPG_START_TIME = "epg_start_time"
const val REMINDER_COLUMN_END_TIME = "end_time"
const val REMINDER_COLUMN_TITLE = "title"

class ReminderScheduleTable : BaseTable() {
    init {
        columnsMap[REMINDER_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[REMINDER_COLUMN_CHANNEL_ID] = "TEXT NOT NULL"
        // startTime moves on snooze; epgStartTime stays the programme's start
        columnsMap[REMINDER_COLUMN_START_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_COLUMN_EPG_START_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_COLUMN_END_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_COLUMN_TITLE] = "TEXT"
    }

    override val tableName: String
        get() = REMINDER_TABLE_NAME

    override val additionalCreateStatement: String
        get() = "UNIQUE ($REMINDER_COLUMN_EPG_START_TIME)"
}
