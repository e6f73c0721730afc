@file:JvmName("DBHelperKt")

package com.brivofen.android.ottplayer.databasemodule

/**
 * Name and version of the database that DBHelper opens.
 */
const val DB_NAME = "tvApp.db"
const val DB_VERSION = 41
