/*
 * Maps a table's columns, held as name-to-type pairs, to SQLite DDL and keeps existing rows across
 * schema upgrades. Subclasses fill columnsMap and supply tableName; createSQLStatement turns them
 * into the CREATE TABLE text that onCreate runs. On upgrade, one transaction renames the table to
 * a temp copy, recreates it from the current columns and copies back the columns both schemas
 * share.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class BaseTable {
    /**
     * A HashMap, so columns appear in the generated SQL in its iteration order, not the order
     * subclasses add them.
     */
    protected val columnsMap = HashMap<String, String>()

    abstract val tableName: String

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(this.createSQLStatement)
    }

    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < newVersion) {
            recreateTableWithData(db)
        }
    }

    fun drop(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $tableName" )
    }

    val createSQLStatement: String
        get() {
            val command = StringBuilder()
            command.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (")
            for (i in columnsMap.keys.indices) {
                val columnName = columnsMap.keys.toTypedArray()[i]
                if (i != 0) {
                    command.append(",")
                }
                command.append(columnName).append(" ").append(columnsMap[columnName])
            }
            // Table-level clauses go after the columns; for EpgTable the text ends ",UNIQUE
            // (chan_id,start,stop ));".
            if (additionalCreateStatement.isNotEmpty()) {
                command.append(",").append(additionalCreateStatement)
            }
            command.append(");")
            return command.toString()
        }

    protected open val additionalCreateStatement: String
        get() = ""

    private fun recreateTableWithData(db: SQLiteDatabase) {
        try {
            db.beginTransaction()
            // Creates the table if it is missing, so the rename below always has a table to act
            // on.
            onCreate(db)
            val columns = getColumns(db)
            db.execSQL("alter table $tableName rename to 'temp_$tableName'")
            db.execSQL(createSQLStatement)
            val modelColumns = ArrayList(columnsMap.keys)
            if (columns != null) {
                // Keeps only old columns the model still defines, so dropped columns lose their
                // data. A null list skips the copy and leaves the new table empty.
                columns.retainAll(modelColumns)
                val cols = join(columns, ",")
                db.execSQL(String.format("insert into %s (%s) select %s from temp_%s", tableName, cols, cols, tableName))
            }
            db.execSQL("drop table temp_$tableName")
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // Any failure resets the table to an empty one with the current schema, and that state
            // is committed.
            drop(db)
            onCreate(db)
            db.setTransactionSuccessful()
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    @Suppress("SameParameterValue")
    private fun join(list: MutableList<String>, delim: String): String {
        val buf = StringBuilder()
        val num = list.size
        for (i in 0 until num) {
            if (i != 0) buf.append(delim)
            buf.append(list[i])
        }
        return buf.toString()
    }

    @SuppressLint("Recycle")
    private fun getColumns(db: SQLiteDatabase): MutableList<String>? {
        var ar: MutableList<String>? = null
        var c: Cursor? = null
        try {
            // The cursor reports column names even when the table has no rows. Null is returned if
            // the query throws.
            c = db.rawQuery("select * from $tableName limit 1", null)
            if (c != null) {
                ar = c.columnNames.toMutableList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
        return ar
    }
}
