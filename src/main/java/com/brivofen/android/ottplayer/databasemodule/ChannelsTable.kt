/*
 * Declares the channels table: its name, its column names, and the SQLite type and constraint text
 * of each column, which the init block puts into columnsMap. DBManager writes rows with
 * channelValues and reads them back with readChannel, using these same constant names.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * EpgProvider joins recommended_epg to this table ON (chan_id = id) and filters on visibility and
 * locked, so the table has id, visibility and locked and no _id or chan_id.
 */
const val CHANNELS_TABLE_NAME = "channels"
const val CHANNELS_COLUMN_ID = "id"
const val CHANNELS_COLUMN_NAME = "name"
const val CHANNELS_COLUMN_CATEGORY = "category"
const val CHANNELS_COLUMN_TUMBLR_URL = "tumblr_url"
const val CHANNELS_COLUMN_POSITION = "position"
const val CHANNELS_COLUMN_AGE = "age"
const val CHANNELS_COLUMN_AUDIO = "audio"
const val CHANNELS_COLUMN_SUBTITLES = "subtitles"
const val CHANNELS_COLUMN_RESOLUTION = "resolution"
const val CHANNELS_COLUMN_LOGO_SMALL = "logo_small"
const val CHANNELS_COLUMN_LOGO_BIG = "logo_big"
const val CHANNELS_COLUMN_ACCESS = "access"
const val CHANNELS_COLUMN_VISIBILITY = "visibility"
const val CHANNELS_COLUMN_LOCKED = "locked"

class ChannelsTable : BaseTable() {
    init {
        // DBManager.updateChannels inserts with CONFLICT_REPLACE, so a channel saved again under
        // the same id replaces its whole row.
        columnsMap[CHANNELS_COLUMN_ID] = "TEXT PRIMARY KEY"
        columnsMap[CHANNELS_COLUMN_NAME] = "TEXT"
        // Read back as a nullable Long, so a NULL here stays null rather than becoming 0.
        columnsMap[CHANNELS_COLUMN_CATEGORY] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_TUMBLR_URL] = "TEXT"
        columnsMap[CHANNELS_COLUMN_POSITION] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_AGE] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_AUDIO] = "TEXT"
        columnsMap[CHANNELS_COLUMN_SUBTITLES] = "TEXT"
        columnsMap[CHANNELS_COLUMN_RESOLUTION] = "TEXT"
        columnsMap[CHANNELS_COLUMN_LOGO_SMALL] = "TEXT"
        columnsMap[CHANNELS_COLUMN_LOGO_BIG] = "TEXT"
        columnsMap[CHANNELS_COLUMN_ACCESS] = "INTEGER"
        // 1/0 flags
        columnsMap[CHANNELS_COLUMN_VISIBILITY] = "INTEGER NOT NULL DEFAULT 1"
        // Defaults apply only to inserts that leave the column out, and channelValues writes both
        // visibility and locked on every save.
        columnsMap[CHANNELS_COLUMN_LOCKED] = "INTEGER NOT NULL DEFAULT 0"
    }

    override val tableName: String
        get() = CHANNELS_TABLE_NAME
}
