@file:JvmName("DBHelperKt")

package com.brivofen.android.ottplayer.databasemodule

/**
 * Same values DBHelper passes to SQLiteOpenHelper as literals.
 */
private const val DB_NAME = "tvApp.db"
private const val DB_VERSION = 41
