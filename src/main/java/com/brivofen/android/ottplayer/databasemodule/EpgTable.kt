/*
 * Defines the EPG table's columns and adds a table-level UNIQUE constraint, so BaseTable can build
 * and rebuild it.
 */
package com.brivofen.android.ottplayer.databasemodule

open class EpgTable : BaseTable() {
    init {
        // start, stop and valid are NOT NULL, so inserts must supply them; _id autoincrements when
        // left out.
        columnsMap[EPG_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[EPG_COLUMN_STOP] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_MAJOR_CATEGORY] = "TEXT"
        columnsMap[EPG_COLUMN_SUB_CATEGORIES] = "TEXT"
        columnsMap[EPG_COLUMN_TITLE] = "TEXT"
        columnsMap[EPG_COLUMN_START] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_CHANNEL_NAME] = "TEXT"
        columnsMap[EPG_COLUMN_CHANNEL_ID] = "TEXT"
        columnsMap[EPG_COLUMN_SUBTITLE] = "TEXT"
        columnsMap[EPG_COLUMN_VALID] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_YEAR] = "TEXT"
        columnsMap[EPG_COLUMN_ORIGINAL_TITLE] = "TEXT"
        columnsMap[EPG_COLUMN_SHORT_SUMMARY] = "TEXT"
        columnsMap[EPG_COLUMN_COUNTRY] = "TEXT"
        columnsMap[EPG_COLUMN_ACTORS] = "TEXT"
        columnsMap[EPG_COLUMN_EPISODE] = "TEXT"
        columnsMap[EPG_COLUMN_SEASON] = "TEXT"
        columnsMap[EPG_COLUMN_AGE_RESTRICTION] = "TEXT"
        columnsMap[EPG_COLUMN_OVERALL_RATING] = "REAL"
        columnsMap[EPG_COLUMN_COVER] = "TEXT"
        columnsMap[EPG_COLUMN_THUMBNAIL] = "TEXT"
    }

    override val tableName: String
        get() = EPG_TABLE_NAME

    override val additionalCreateStatement: String
        get() = "UNIQUE (chan_id,start,stop )"
}
