/*
 * Declares the config table, a single settings row that DBManager.updateConfig replaces as a
 * whole.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Holds a single row (ConfigDbModel); EpgProvider hands it out with SELECT * FROM config limit 1.
 */
const val CONFIG_TABLE_NAME = "config"
const val CONFIG_COLUMN_ID = "_id"
const val CONFIG_COLUMN_BASE_URL = "base_url"
const val CONFIG_COLUMN_TIMESTAMP = "timestamp"
const val CONFIG_COLUMN_LOGIN_DOMAIN = "login_domain"
const val CONFIG_COLUMN_HOCKEY_APP_ID = "hockey_app_id"

class ConfigTable : BaseTable() {
    init {
        // updateConfig never writes _id, and AUTOINCREMENT gives each new row a number above any
        // used before, even after the delete.
        columnsMap[CONFIG_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[CONFIG_COLUMN_BASE_URL] = "TEXT"
        columnsMap[CONFIG_COLUMN_TIMESTAMP] = "INTEGER"
        columnsMap[CONFIG_COLUMN_LOGIN_DOMAIN] = "TEXT"
        columnsMap[CONFIG_COLUMN_HOCKEY_APP_ID] = "TEXT"
    }

    override val tableName: String
        get() = CONFIG_TABLE_NAME
}
