/*
 * Declares the channel_settings table: its name, its column names and, in the init block, the
 * SQLite type of each column, with the flags and the channel number stored as INTEGER.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Columns of ChannelSettingsDbModel, one row per channel.
 */
const val CHANNEL_SETTINGS_TABLE_NAME = "channel_settings"
const val CHANNEL_SETTINGS_COLUMN_CHANNEL_ID = "channel_id"
const val CHANNEL_SETTINGS_COLUMN_IS_VISIBLE = "is_visible"
const val CHANNEL_SETTINGS_COLUMN_IS_LOCKED = "is_locked"
const val CHANNEL_SETTINGS_COLUMN_HAS_TIMESHIFT = "has_timeshift"
const val CHANNEL_SETTINGS_COLUMN_CHANNEL_NUMBER = "channel_number"

class ChannelSettingsTable : BaseTable() {
    init {
        // As the text primary key, channel_id allows one row per channel, and a second row with
        // the same id conflicts with the first.
        columnsMap[CHANNEL_SETTINGS_COLUMN_CHANNEL_ID] = "TEXT PRIMARY KEY"
        columnsMap[CHANNEL_SETTINGS_COLUMN_IS_VISIBLE] = "INTEGER"
        columnsMap[CHANNEL_SETTINGS_COLUMN_IS_LOCKED] = "INTEGER"
        columnsMap[CHANNEL_SETTINGS_COLUMN_HAS_TIMESHIFT] = "INTEGER"
        columnsMap[CHANNEL_SETTINGS_COLUMN_CHANNEL_NUMBER] = "INTEGER"
    }

    override val tableName: String
        get() = CHANNEL_SETTINGS_TABLE_NAME
}
