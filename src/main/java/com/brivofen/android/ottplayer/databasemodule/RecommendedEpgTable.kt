package com.brivofen.android.ottplayer.databasemodule

const val RECOMMENDED_EPG_TABLE_NAME = "recommended_epg"

/**
 * Same columns as epg (_id, chan_id, ...), so EpgProvider's JOIN ON (chan_id = id) and ORDER BY _id
 * work; _id keeps the server's order of the most watched list. No unique key here.
 */
class RecommendedEpgTable : EpgTable() {
    override val tableName: String
        get() = RECOMMENDED_EPG_TABLE_NAME

    override val additionalCreateStatement: String
        get() = ""
}
