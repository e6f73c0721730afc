/*
 * Opens tvApp.db at version 41 and hands creation and upgrades to each registered table in list
 * order.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.brivofen.android.ottplayer.databasemodule.singleton.SingletonHolder

class DBHelper(val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val tables = ArrayList<BaseTable>()

    init {
        tables.add(EpgTable())
        tables.add(ChannelsTable())
        tables.add(RecommendedEpgTable())
        tables.add(ChannelSettingsTable())
        tables.add(ConfigTable())
        tables.add(ReminderScheduleTable())
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        for (table in tables) {
            table.onCreate(sqLiteDatabase)
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion <= 32) {
            // Stored versions 32 or lower also get last_epg_update_key in AppPrefs set to 0.
            context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putLong("last_epg_update_key", 0L).apply()
        }
        for (table in tables) {
            table.onUpgrade(sqLiteDatabase, oldVersion, newVersion)
        }

        // Removes a table that none of the registered tables covers, after the rebuilds.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS epgToCategory")
    }

    /**
     * Overriding keeps SQLiteOpenHelper from throwing on a downgrade, so a database whose stored
     * version is above 41 still opens with its schema as is.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Downgrades leave the existing schema untouched.
    }

    companion object: SingletonHolder<DBHelper, Context>(::DBHelper)
}
