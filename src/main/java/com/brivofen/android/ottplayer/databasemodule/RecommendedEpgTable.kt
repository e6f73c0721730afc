package com.brivofen.android.ottplayer.databasemodule

const val RECOMMENDED_EPG_TABLE_NAME = "recommended_epg"

/**
 * Same columns as epg (_id, chan_id, ...), so EpgProvider's JOIN ON (chan_id = id) and ORDER BY _id
 * work; _id keeps the server's order of the most watched list. No id, visibility or locked here.
 */
class RecommendedEpgTable : BaseTable() {
    init {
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
        get() = RECOMMENDED_EPG_TABLE_NAME
}
