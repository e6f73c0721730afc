/*
 * Stores and reads channels, programme guide rows, recommended programmes, reminders and the
 * config row in SQLite through the shared DBHelper. Each public method queues its work on one
 * executor. Writes go through write, and callback reads go through load, which posts the result to
 * the main thread. A few reads go through loadNow, which blocks the caller until the result is
 * ready. Multi-row writes are wrapped by inTransaction, so they commit all rows or none, and rows
 * are converted by epgValues and channelValues on the way in and by readEpgs, readReminders and
 * readChannel on the way out.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.databasemodule.singleton.SingletonHolder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Every epg row is read with has_reminder, 1 when a reminder is stored for its channel and start.
 */
private const val EPG_SELECT =
    "SELECT e.*, EXISTS (SELECT 1 FROM $REMINDER_TABLE_NAME r WHERE r.$REMINDER_COLUMN_CHANNEL_ID = e.$EPG_COLUMN_CHANNEL_ID AND r.$REMINDER_COLUMN_EPG_START_TIME = e.$EPG_COLUMN_START) AS has_reminder FROM $EPG_TABLE_NAME e"

/**
 * IDBManager over DBHelper. All database work runs in order on one background thread, so a write
 * is done before any query started after it; callbacks run on the main thread. Times are seconds.
 */
class DBManager(context: Context) : IDBManager {

    /**
     * The application context keeps this long-lived object from holding on to an Activity.
     */
    private val helper = DBHelper.getInstance(context.applicationContext)

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One thread runs the tasks in submission order, so the writes and reads of this class never
     * run at the same time. As a daemon thread it does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DBManager").apply { isDaemon = true }
    }

    /**
     * Runs query on the database thread and hands its result, or fallback when it throws, to
     * onLoaded on the main thread.
     */
    private fun <T> load(fallback: T, query: (SQLiteDatabase) -> T, onLoaded: (T) -> Unit) {
        // onLoaded runs even when the query fails, and then it receives fallback, so callers
        // cannot tell an error from an empty result; for example, a failed updateEPGs reports
        // false.
        executor.execute {
            val result = try {
                query(helper.writableDatabase)
            } catch (e: Exception) {
                e.printStackTrace()
                fallback
            }
            mainHandler.post { onLoaded(result) }
        }
    }

    /**
     * Failures are only printed. The caller gets no signal, and the tasks queued after this one
     * still run.
     */
    private fun write(block: (SQLiteDatabase) -> Unit) {
        executor.execute {
            try {
                block(helper.writableDatabase)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For the methods that return their result: waits for the database thread.
     */
    private fun <T> loadNow(query: (SQLiteDatabase) -> T): T {
        // Blocks the calling thread until every task queued earlier, and this one, is done, and an
        // exception in query reaches the caller wrapped by get(). Calling it from inside a load or
        // write block would wait on the single thread forever.
        return executor.submit<T> { query(helper.writableDatabase) }.get()
    }

    /**
     * If block throws, setTransactionSuccessful is skipped, endTransaction rolls everything back,
     * and the exception goes on to the catch in load or write.
     */
    private fun inTransaction(db: SQLiteDatabase, block: () -> Unit) {
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reports true only after the whole list has committed. If the third of three rows fails, none
     * of them are kept and completion gets false, and a null completion means no callback. A row
     * that conflicts with a unique constraint of the epg table replaces the stored row.
     */
    override fun updateEPGs(epgList: List<EpgDbModel>, completion: ((Boolean) -> Unit)?) {
        load(false, { db ->
            inTransaction(db) {
                epgList.forEach {
                    db.insertWithOnConflict(EPG_TABLE_NAME, null, epgValues(it), SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            true
        }) { isSuccess ->
            completion?.invoke(isSuccess)
        }
    }

    /**
     * The delete and the inserts share one transaction, so a failure leaves the previous
     * recommendations in place rather than an empty table.
     */
    override fun replaceRecommendedEpgs(epgs: List<EpgDbModel>) {
        write { db ->
            inTransaction(db) {
                db.delete(RECOMMENDED_EPG_TABLE_NAME, null, null)
                // Inserted in the server's order, which EpgProvider keeps by ordering on _id.
                epgs.forEach {
                    db.insert(RECOMMENDED_EPG_TABLE_NAME, null, epgValues(it))
                }
            }
        }
    }

    override fun updateChannel(channelDbModel: ChannelDbModel) {
        updateChannels(listOf(channelDbModel))
    }

    /**
     * Every column is written, so a replaced row takes all of its values from the new model. An
     * empty collection commits an empty transaction.
     */
    override fun updateChannels(channels: Collection<ChannelDbModel>) {
        write { db ->
            inTransaction(db) {
                channels.forEach {
                    db.insertWithOnConflict(CHANNELS_TABLE_NAME, null, channelValues(it), SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
        }
    }

    /**
     * Strict less-than keeps a row whose valid equals now, which matches the valid >= filter of
     * getSortedEpgsAsc.
     */
    override fun deleteExpiredEpgs(currentTimeSeconds: Long) {
        write { db ->
            db.delete(EPG_TABLE_NAME, "$EPG_COLUMN_VALID < ?", arrayOf(currentTimeSeconds.toString()))
        }
    }

    /**
     * When no row matches, or the query fails, onLoadFinished is never called.
     */
    override fun getChannel(channelId: String, onLoadFinished: (channel: ChannelDbModel) -> Unit) {
        load(null, { db ->
            db.query(CHANNELS_TABLE_NAME, null, "$CHANNELS_COLUMN_ID = ?", arrayOf(channelId), null, null, null).use {
                if (it.moveToFirst()) readChannel(it) else null
            }
        }) { channel ->
            channel?.let(onLoadFinished)
        }
    }

    /**
     * For each channel the programmes not yet ended, at most the current and the next one.
     */
    override fun getEpgsChannelList(channelIds: List<String>, currentTime: Long, onLoadFinished: (channelToEpgsMap: Map<String, List<EpgDbModel>>) -> Unit) {
        // LIMIT 2 applies per channel because epgsPerChannel runs one query per id. With now 1000
        // and stops of 900, 1200, 1500 and 1800, it yields the rows ending at 1200 and 1500.
        load(emptyMap(), { db ->
            epgsPerChannel(db, channelIds, "e.$EPG_COLUMN_STOP > ? ORDER BY e.$EPG_COLUMN_START ASC LIMIT 2", currentTime)
        }, onLoadFinished)
    }

    /**
     * Null ids are dropped first, so they get no map entry, and the query runs while the caller
     * waits in loadNow.
     */
    override fun getSortedEpgsAsc(channelIds: List<String?>, currentServerTime: Long): Map<String, MutableList<EpgDbModel>> {
        return loadNow { db ->
            epgsPerChannel(db, channelIds.filterNotNull(), "e.$EPG_COLUMN_VALID >= ? ORDER BY e.$EPG_COLUMN_START ASC", currentServerTime)
        }
    }

    /**
     * Deleting before inserting, in one transaction, keeps the table at one row.
     */
    override fun updateConfig(config: ConfigDbModel) {
        write { db ->
            inTransaction(db) {
                db.delete(CONFIG_TABLE_NAME, null, null)
                db.insert(CONFIG_TABLE_NAME, null, ContentValues().apply {
                    put(CONFIG_COLUMN_BASE_URL, config.baseUrl)
                    put(CONFIG_COLUMN_TIMESTAMP, config.timestamp)
                    put(CONFIG_COLUMN_LOGIN_DOMAIN, config.loginDomain)
                    put(CONFIG_COLUMN_HOCKEY_APP_ID, config.hockeyAppId)
                })
            }
        }
    }

    /**
     * The ids whose last programme has ended by now, or that have none.
     */
    override fun filterChannelsWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long): List<String> {
        // Blocks in loadNow. With now 1000, a channel whose last stop is 1000 is kept because the
        // test is <=, one ending at 1200 is dropped, and one with no rows counts as stop 0 and is
        // kept.
        return loadNow { db ->
            channelIds.filter { (lastStop(db, it) ?: 0) <= currentTimeSeconds }
        }
    }

    /**
     * Returns valid rows only, with the newest start first.
     */
    override fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (epgList: List<EpgDbModel>) -> Unit) {
        load(emptyList(), { db ->
            readEpgs(db, "$EPG_SELECT WHERE e.$EPG_COLUMN_CHANNEL_ID = ? AND e.$EPG_COLUMN_VALID >= ? ORDER BY e.$EPG_COLUMN_START DESC",
                arrayOf(channelId, currentServerTime.toString()))
        }, onLoadFinished)
    }

    /**
     * There is no valid filter here, so rows past valid that deleteExpiredEpgs has not yet removed
     * are included.
     */
    override fun getSortedEpgsAsc(channelId: String, onLoadFinished: (epgList: List<EpgDbModel>) -> Unit) {
        load(emptyList(), { db ->
            readEpgs(db, "$EPG_SELECT WHERE e.$EPG_COLUMN_CHANNEL_ID = ? ORDER BY e.$EPG_COLUMN_START ASC", arrayOf(channelId))
        }, onLoadFinished)
    }

    /**
     * The earliest of the channels' last programme ends; a channel without programmes counts as
     * ending now, and so does an empty list.
     */
    override fun getFirstTimeWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long, completion: (Long) -> Unit) {
        // With now 1000 and last stops of 1500 and 1200, the result is 1200. A stop already past,
        // say 800, is the minimum and yields 800, and on failure completion still gets now.
        load(currentTimeSeconds, { db ->
            channelIds.map { lastStop(db, it) ?: currentTimeSeconds }.minOrNull() ?: currentTimeSeconds
        }, completion)
    }

    /**
     * Matches on the programme start, not the snoozed start_time. The UNIQUE constraint allows at
     * most one row, and a failure gives null.
     */
    override fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (model: ReminderModel?) -> Unit) {
        load(null, { db ->
            readReminders(db, "$REMINDER_COLUMN_EPG_START_TIME = ?", arrayOf(startTimeSeconds.toString())).firstOrNull()
        }, onLoadFinished)
    }

    /**
     * A reminder already stored at the same programme start is replaced. The model's id is not
     * written; the table numbers rows itself.
     */
    override fun insertReminder(model: ReminderModel) {
        // The UNIQUE key is epg_start_time alone, so a reminder of another channel at the same
        // start is also replaced. REPLACE deletes the old row and inserts a new one, which gets a
        // new _id.
        write { db ->
            db.insertWithOnConflict(REMINDER_TABLE_NAME, null, ContentValues().apply {
                put(REMINDER_COLUMN_CHANNEL_ID, model.channelId)
                put(REMINDER_COLUMN_START_TIME, model.startTime)
                put(REMINDER_COLUMN_EPG_START_TIME, model.epgStartTime)
                put(REMINDER_COLUMN_END_TIME, model.endTime)
                put(REMINDER_COLUMN_TITLE, model.title)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Keyed by the programme start, so it still finds a reminder after snoozeReminder has moved
     * its start_time.
     */
    override fun deleteReminder(channelId: String, epgStartTime: Long) {
        write { db ->
            db.delete(REMINDER_TABLE_NAME, "$REMINDER_COLUMN_CHANNEL_ID = ? AND $REMINDER_COLUMN_EPG_START_TIME = ?",
                arrayOf(channelId, epgStartTime.toString()))
        }
    }

    override fun getRemindersByChannel(channelId: String, onLoadFinished: (models: List<ReminderModel>) -> Unit) {
        load(emptyList(), { db ->
            readReminders(db, "$REMINDER_COLUMN_CHANNEL_ID = ?", arrayOf(channelId))
        }, onLoadFinished)
    }

    /**
     * Reminders whose programme has not ended, the earliest (snoozed) start first.
     */
    override fun getClosestReminder(currentTimeSeconds: Long, onLoadFinished: (models: List<ReminderModel>) -> Unit) {
        // Returns every matching reminder, ordered by start_time in readReminders, and the caller
        // picks from the list.
        load(emptyList(), { db ->
            readReminders(db, "$REMINDER_COLUMN_END_TIME > ?", arrayOf(currentTimeSeconds.toString()))
        }, onLoadFinished)
    }

    /**
     * Only start_time moves. epg_start_time stays, so deleteReminder still finds the row and
     * has_reminder in EPG_SELECT still marks its programme.
     */
    override fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long) {
        write { db ->
            db.update(REMINDER_TABLE_NAME, ContentValues().apply { put(REMINDER_COLUMN_START_TIME, snoozeTimeSeconds) },
                "$REMINDER_COLUMN_CHANNEL_ID = ? AND $REMINDER_COLUMN_EPG_START_TIME = ?",
                arrayOf(reminder.channelId, reminder.epgStartTime.toString()))
        }
    }

    /**
     * Strict less-than lets a reminder ending exactly now survive this delete, although
     * getClosestReminder's end_time > now already excludes it.
     */
    override fun deleteExpiredReminders(currentTimeInSeconds: Long) {
        write { db ->
            db.delete(REMINDER_TABLE_NAME, "$REMINDER_COLUMN_END_TIME < ?", arrayOf(currentTimeInSeconds.toString()))
        }
    }

    /**
     * A mutable, possibly empty list for every id, in the order of the ids.
     */
    private fun epgsPerChannel(db: SQLiteDatabase, channelIds: List<String>, condition: String, time: Long): Map<String, MutableList<EpgDbModel>> {
        // LinkedHashMap keeps the order of the ids, and a repeated id is queried again but keeps a
        // single entry. The first ? binds the id and the second binds the time. condition ends the
        // statement, which is why it can carry ORDER BY and LIMIT.
        val result = LinkedHashMap<String, MutableList<EpgDbModel>>()
        channelIds.forEach {
            result[it] = readEpgs(db, "$EPG_SELECT WHERE e.$EPG_COLUMN_CHANNEL_ID = ? AND $condition", arrayOf(it, time.toString()))
        }
        return result
    }

    private fun lastStop(db: SQLiteDatabase, channelId: String): Long? {
        // MAX over no rows returns one row holding NULL, so the isNull check maps that case to
        // null.
        return db.rawQuery("SELECT MAX($EPG_COLUMN_STOP) FROM $EPG_TABLE_NAME WHERE $EPG_COLUMN_CHANNEL_ID = ?", arrayOf(channelId)).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    }

    private fun readEpgs(db: SQLiteDatabase, sql: String, args: Array<String>): MutableList<EpgDbModel> {
        val list = ArrayList<EpgDbModel>()
        // Columns are looked up by name, so the order of the e.* columns does not matter.
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                list.add(EpgDbModel(
                    stop = c.getLong(c.getColumnIndexOrThrow(EPG_COLUMN_STOP)),
                    majorCategory = c.string(EPG_COLUMN_MAJOR_CATEGORY),
                    title = c.string(EPG_COLUMN_TITLE),
                    start = c.getLong(c.getColumnIndexOrThrow(EPG_COLUMN_START)),
                    channelName = c.string(EPG_COLUMN_CHANNEL_NAME),
                    channelId = c.string(EPG_COLUMN_CHANNEL_ID) ?: "",
                    vendorSubtitle = c.string(EPG_COLUMN_SUBTITLE),
                    valid = c.getLong(c.getColumnIndexOrThrow(EPG_COLUMN_VALID)),
                    categories = splitList(c.string(EPG_COLUMN_SUB_CATEGORIES)),
                    year = c.string(EPG_COLUMN_YEAR),
                    originalTitle = c.string(EPG_COLUMN_ORIGINAL_TITLE),
                    shortSummary = c.string(EPG_COLUMN_SHORT_SUMMARY),
                    country = splitList(c.string(EPG_COLUMN_COUNTRY)),
                    actors = splitList(c.string(EPG_COLUMN_ACTORS)),
                    episode = c.string(EPG_COLUMN_EPISODE),
                    season = c.string(EPG_COLUMN_SEASON),
                    ageRestriction = c.string(EPG_COLUMN_AGE_RESTRICTION),
                    overallRating = c.getColumnIndexOrThrow(EPG_COLUMN_OVERALL_RATING).let { if (c.isNull(it)) null else c.getDouble(it) },
                    cover = c.string(EPG_COLUMN_COVER),
                    thumbnail = c.string(EPG_COLUMN_THUMBNAIL)
                ).apply {
                    // has_reminder exists only in EPG_SELECT. SQL built without it makes
                    // getColumnIndexOrThrow throw, and load then hands out the fallback.
                    hasReminder = c.getInt(c.getColumnIndexOrThrow("has_reminder")) == 1
                })
            }
        }
        return list
    }

    private fun readReminders(db: SQLiteDatabase, selection: String, args: Array<String>): List<ReminderModel> {
        val list = ArrayList<ReminderModel>()
        // Sorted by start_time ascending, so a snoozed reminder moves later in the list.
        db.query(REMINDER_TABLE_NAME, null, selection, args, null, null, "$REMINDER_COLUMN_START_TIME ASC").use { c ->
            while (c.moveToNext()) {
                list.add(ReminderModel(
                    id = c.getInt(c.getColumnIndexOrThrow(REMINDER_COLUMN_ID)),
                    channelId = c.string(REMINDER_COLUMN_CHANNEL_ID) ?: "",
                    startTime = c.getLong(c.getColumnIndexOrThrow(REMINDER_COLUMN_START_TIME)),
                    epgStartTime = c.getLong(c.getColumnIndexOrThrow(REMINDER_COLUMN_EPG_START_TIME)),
                    endTime = c.getLong(c.getColumnIndexOrThrow(REMINDER_COLUMN_END_TIME)),
                    title = c.string(REMINDER_COLUMN_TITLE) ?: ""
                ))
            }
        }
        return list
    }

    /**
     * Only the value 1 reads as true for visibility and locked, and the nullable numbers stay null
     * through isNull checks.
     */
    private fun readChannel(c: Cursor): ChannelDbModel {
        return ChannelDbModel(
            name = c.string(CHANNELS_COLUMN_NAME) ?: "",
            id = c.string(CHANNELS_COLUMN_ID) ?: "",
            category = c.getColumnIndexOrThrow(CHANNELS_COLUMN_CATEGORY).let { if (c.isNull(it)) null else c.getLong(it) },
            tumblr_url = c.string(CHANNELS_COLUMN_TUMBLR_URL) ?: "",
            position = c.intOrNull(CHANNELS_COLUMN_POSITION),
            age = c.intOrNull(CHANNELS_COLUMN_AGE),
            audio = c.string(CHANNELS_COLUMN_AUDIO) ?: "",
            subtitles = c.string(CHANNELS_COLUMN_SUBTITLES) ?: "",
            resolution = c.string(CHANNELS_COLUMN_RESOLUTION) ?: "",
            logoSmall = c.string(CHANNELS_COLUMN_LOGO_SMALL) ?: "",
            logoBig = c.string(CHANNELS_COLUMN_LOGO_BIG) ?: "",
            access = c.intOrNull(CHANNELS_COLUMN_ACCESS),
            isVisible = c.getInt(c.getColumnIndexOrThrow(CHANNELS_COLUMN_VISIBILITY)) == 1,
            isLocked = c.getInt(c.getColumnIndexOrThrow(CHANNELS_COLUMN_LOCKED)) == 1
        )
    }

    private fun epgValues(model: EpgDbModel): ContentValues {
        return ContentValues().apply {
            put(EPG_COLUMN_STOP, model.stop)
            put(EPG_COLUMN_MAJOR_CATEGORY, model.majorCategory)
            // A null list is stored as NULL and an empty list as an empty string, and splitList
            // reads both back as an empty list.
            put(EPG_COLUMN_SUB_CATEGORIES, model.categories?.joinToString(SUB_CATEGORY_SPLIT_SIGN))
            put(EPG_COLUMN_TITLE, model.title)
            put(EPG_COLUMN_START, model.start)
            put(EPG_COLUMN_CHANNEL_NAME, model.channelName)
            put(EPG_COLUMN_CHANNEL_ID, model.channelId)
            put(EPG_COLUMN_SUBTITLE, model.vendorSubtitle)
            put(EPG_COLUMN_VALID, model.valid)
            put(EPG_COLUMN_YEAR, model.year)
            put(EPG_COLUMN_ORIGINAL_TITLE, model.originalTitle)
            put(EPG_COLUMN_SHORT_SUMMARY, model.shortSummary)
            put(EPG_COLUMN_COUNTRY, model.country?.joinToString(SUB_CATEGORY_SPLIT_SIGN))
            put(EPG_COLUMN_ACTORS, model.actors?.joinToString(SUB_CATEGORY_SPLIT_SIGN))
            put(EPG_COLUMN_EPISODE, model.episode)
            put(EPG_COLUMN_SEASON, model.season)
            put(EPG_COLUMN_AGE_RESTRICTION, model.ageRestriction)
            put(EPG_COLUMN_OVERALL_RATING, model.overallRating)
            put(EPG_COLUMN_COVER, model.cover)
            put(EPG_COLUMN_THUMBNAIL, model.thumbnail)
        }
    }

    private fun channelValues(model: ChannelDbModel): ContentValues {
        return ContentValues().apply {
            put(CHANNELS_COLUMN_ID, model.id)
            put(CHANNELS_COLUMN_NAME, model.name)
            put(CHANNELS_COLUMN_CATEGORY, model.category)
            put(CHANNELS_COLUMN_TUMBLR_URL, model.tumblr_url)
            put(CHANNELS_COLUMN_POSITION, model.position)
            put(CHANNELS_COLUMN_AGE, model.age)
            put(CHANNELS_COLUMN_AUDIO, model.audio)
            put(CHANNELS_COLUMN_SUBTITLES, model.subtitles)
            put(CHANNELS_COLUMN_RESOLUTION, model.resolution)
            put(CHANNELS_COLUMN_LOGO_SMALL, model.logoSmall)
            put(CHANNELS_COLUMN_LOGO_BIG, model.logoBig)
            put(CHANNELS_COLUMN_ACCESS, model.access)
            // Booleans are stored as 1 or 0, which matches the == 1 test in readChannel.
            put(CHANNELS_COLUMN_VISIBILITY, if (model.isVisible) 1 else 0)
            put(CHANNELS_COLUMN_LOCKED, if (model.isLocked) 1 else 0)
        }
    }

    private fun splitList(joined: String?): List<String> {
        return if (joined.isNullOrEmpty()) emptyList() else joined.split(SUB_CATEGORY_SPLIT_SIGN)
    }

    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))

    /**
     * getInt yields 0 for NULL, so the isNull check keeps a missing value apart from 0.
     */
    private fun Cursor.intOrNull(column: String): Int? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }

    companion object : SingletonHolder<DBManager, Context>(::DBManager)
}
