/*
 * Serves two read-only queries over the app database to a single permitted launcher package. Each
 * query first checks the package names of the calling uid. It then maps the URI to a fixed SQL
 * statement through the matcher and registers the URI for change notifications. Type lookup and
 * every write method throw, so the provider can only be read.
 */
package com.brivofen.android.ottplayer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteAccessPermException
import android.net.Uri
import android.os.Binder
import com.brivofen.android.ottplayer.databasemodule.DBHelper

class EpgProvider : ContentProvider() {

    companion object {
        private const val PROGRAMS_RECOMMENDED = 1
        private const val CONFIG_RECOMMENDED = 2
    }

    /**
     * Set in onCreate from the shared helper instance, and query relies on it having been set.
     */
    private lateinit var helper: DBHelper
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(
            "com.brivofen.android.ottplayer.elemental.EpgProvider",
            "/recommended_epg",
            PROGRAMS_RECOMMENDED,
        )
        addURI(
            "com.brivofen.android.ottplayer.elemental.EpgProvider",
            "/config",
            CONFIG_RECOMMENDED,
        )
    }

    override fun onCreate(): Boolean {
        helper = DBHelper.getInstance(context!!.applicationContext)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // The caller is checked before the database is opened, so a rejected caller never reaches
        // it.
        validateCallerId(callingPackages)

        val db = helper.readableDatabase

        val cursor = when (matcher.match(uri)) {
            PROGRAMS_RECOMMENDED -> {
                // Only rows whose joined channel is visible and not locked are returned, ordered
                // by _id. The projection, selection and sortOrder arguments are ignored.
                db?.rawQuery(
                    "SELECT * FROM recommended_epg JOIN channels ON(chan_id = id)  WHERE ( visibility = 1 AND locked = 0) ORDER BY _id ASC",
                    null
                )
            }
            CONFIG_RECOMMENDED -> {
                // Returns at most one config row.
                db?.rawQuery("SELECT * FROM config limit 1", null)
            }
            else -> {
                // An unmatched URI throws only after the caller check has passed.
                throw IllegalArgumentException("Unknown Uri: $uri")
            }
        }
        // Lets observers registered on this URI learn when changes to it are notified.
        cursor?.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun delete(uri: Uri, s: String?, strings: Array<out String>?): Int {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun update(
        uri: Uri,
        contentValues: ContentValues?,
        s: String?,
        strings: Array<out String>?,
    ): Int {
        throw SQLiteAccessPermException("forbidden")
    }

    private val callingPackages: Array<String>?
        get() {
            // Outside a binder call this is the provider's own uid. Returns null for root, which
            // validateCallerId then rejects.
            val uid = Binder.getCallingUid()
            // uid 0 is root
            return if (uid == 0)
                null
            else
                context!!.packageManager.getPackagesForUid(uid)
        }

    @Throws(SQLiteAccessPermException::class)
    private fun validateCallerId(packageNames: Array<String>?) {
        val msg = context!!.getString(R.string.sqlite_access_exception_message)
        if (packageNames == null)
            throw SQLiteAccessPermException(msg);
        // With a shared uid several packages are listed, and a single match is enough.
        if (!packageNames.contains("com.brivofen.android.launcher.elemental"))
            throw SQLiteAccessPermException(msg)
    }
}
