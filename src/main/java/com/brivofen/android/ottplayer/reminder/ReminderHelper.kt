/*
 * Schedules and announces programme reminders that are stored through the database manager. A
 * single Handler re-runs checkForReminder whenever the next reminder is due. Each check reads the
 * closest reminders and passes one starting within five minutes to the most recently registered
 * IReminderHandler. It then posts the next check. setReminder and handleReminderClick add
 * reminders and settle clashes at the same start time through a callback or a confirmation dialog.
 * unRegisterLastAlarmHandler removes whichever handler was pushed last, so registrations and
 * removals must be paired in reverse order.
 */
package com.brivofen.android.ottplayer.reminder

import android.content.Context
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.newReminderConflictDialog
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import java.util.Stack

object ReminderHelper {

    interface SetReminderCallback {
        fun onReminderConflict(reminder: ReminderModel)
        fun onReminderAdded(reminder: ReminderModel)
    }

    /**
     * Only the top of the stack receives notifications. Earlier handlers receive them again once
     * the later ones are popped.
     */
    private val handlers = Stack<IReminderHandler>()

    /**
     * It is created without a Looper, so it posts to the looper of the thread that first
     * initialises this object. Every scheduling path clears it before posting, so at most one
     * check is pending.
     */
    private val reminderTimeHandler = Handler()

    fun triggerReminderChecks(database: IDBManager) {
        database.deleteExpiredReminders(ServerTimeHelper.getCurrentTimeInSeconds())
        checkForReminder(database)
    }

    fun snoozeReminder(reminder: ReminderModel, database: IDBManager) {
        // Within five minutes (300 s) of the programme's end there is nowhere left to snooze to,
        // so the reminder is deleted instead.
        if (reminder.endTime <= ServerTimeHelper.getCurrentTimeInSeconds() + 300) {
            deleteReminder(reminder.channelId, reminder.epgStartTime, database)
            return
        } else {
            var timeToNextReminder: Long
            // Example: with now 1000, start 900 and end 2000, start moves to 1300 and the next
            // check runs in 300 s. With start 1500 instead, nothing is written and the check runs
            // in 500 s.
            if (reminder.startTime <= ServerTimeHelper.getCurrentTimeInSeconds()) {
                database.snoozeReminder(
                    reminder,
                    ServerTimeHelper.getCurrentTimeInSeconds() + 300
                )
                timeToNextReminder = 300
            } else {
                timeToNextReminder =
                    (reminder.startTime - ServerTimeHelper.getCurrentTimeInSeconds())
            }
            reminderTimeHandler.removeCallbacksAndMessages(null)
            // timeToNextReminder is in seconds, so it is multiplied into milliseconds for
            // postDelayed.
            reminderTimeHandler.postDelayed({
                checkForReminder(database)
            }, (timeToNextReminder * 1000))
        }

    }

    internal fun checkForReminder(database: IDBManager) {
        database.getClosestReminder(ServerTimeHelper.getCurrentTimeInSeconds()) {
            if (it.isEmpty()) {
                return@getClosestReminder
            } else {
                val reminder = it[0]
                var futureReminderStart: Long? = null
                // Both times are truncated to whole minutes before subtracting. For example,
                // epgStartTime 1250 and now 1000 give 20 - 16 = 4. Programmes that have already
                // started yield zero or negative values and also pass the test.
                val minutesToStart =
                    reminder.epgStartTime / 60 - ServerTimeHelper.getCurrentTimeInSeconds() / 60
                if (minutesToStart <= 5) {
                    // With no registered handler, the announcement is skipped.
                    getCurrentHandler()?.onEpgStartSoon(
                        reminder,
                        minutesToStart
                    )
                    // After this reminder has been announced, the next check targets the following
                    // reminder's startTime. With a single reminder, nothing further is posted.
                    if (it.size > 1) {
                        futureReminderStart = it[1].startTime
                    }
                } else {
                    // This wakes five minutes before the start. For example, startTime 2000 and
                    // now 1000 give a check at 1700, which is 700000 ms away.
                    futureReminderStart = reminder.startTime - 300
                }

                // Schedule the next check, never sooner than 50 ms from now
                futureReminderStart?.let {
                    var delay =
                        (it - ServerTimeHelper.getCurrentTimeInSeconds()) * 1000
                    // Targets already in the past give negative delays, which are raised to 50 ms
                    // here as well.
                    if (delay <= 50) {
                        delay = 50
                    }
                    reminderTimeHandler.removeCallbacksAndMessages(null)
                    reminderTimeHandler.postDelayed({
                        checkForReminder(database)
                    }, delay)
                }


            }
        }
    }

    fun setReminder(
        item: EPG,
        override: Boolean,
        context: Context,
        callback: SetReminderCallback? = null
    ) {

        // Any missing field ends the call without invoking the callback.
        if (item.chan_id == null
            || item.title == null
            || item.start == null
            || item.stop == null
        ) return


        // startTime and epgStartTime both begin at item.start. Snoozing moves only startTime, and
        // epgStartTime stays the key for deletion and the minute countdown.
        val reminderModel = ReminderModel(
            id = 0,
            channelId = item.chan_id,
            startTime = item.start,
            epgStartTime = item.start,
            endTime = item.stop,
            title = item.title
        )

        if (override) {
            insertReminderAndNotify(context, reminderModel, callback)
        } else {
            // Without override, an existing reminder at the same start time is reported as a
            // conflict and nothing is inserted.
            DBManager.getInstance(context).getReminderAt(item.start) { reminder ->
                if (reminder == null) {
                    insertReminderAndNotify(context, reminderModel, callback)
                } else {
                    callback?.onReminderConflict(reminder)
                }
            }
        }
    }

    fun handleReminderClick(
        currentEpg: EPG,
        activity: FragmentActivity,
        onReminderAdded: (() -> Unit)? = null,
        onReminderRemoved: (() -> Unit)? = null
    ) {
        if (currentEpg.isHasReminder)
        //remove reminder
        {
            // A missing channel id falls back to an empty string. The toast and the removal hook
            // run without checking the outcome of the deletion.
            ReminderHelper.deleteReminder(
                currentEpg.chan_id ?: "",
                currentEpg.start,
                DBManager.getInstance(activity)
            )
            ToastUtil.showStyledToastMessage(
                activity,
                activity.getString(R.string.reminder_removed)
            )

            onReminderRemoved?.invoke()
        } else {
            // The first attempt never overrides, so a clash brings up the dialog below.
            ReminderHelper.setReminder(currentEpg, false, activity,
                object : SetReminderCallback {
                    override fun onReminderConflict(reminder: ReminderModel) {
                        // On confirmation, set the reminder over the conflicting one
                        newReminderConflictDialog(
                            conflictingProgramTitle = reminder.title,
                            onOkListener = {
                                setReminder(
                                    currentEpg,
                                    true,
                                    activity,
                                    ConflictReminderCallback(activity, onReminderAdded)
                                )
                            }
                        ).show(activity.supportFragmentManager, "CONFLICT_REMINDER_DIALOG")
                    }

                    override fun onReminderAdded(reminder: ReminderModel) {
                        ToastUtil.showStyledToastMessage(
                            activity,
                            activity.getString(R.string.reminder_added)
                        )
                        onReminderAdded?.invoke()
                    }

                })
        }
    }

    fun deleteReminder(channelId: String, epgStartTime: Long, database: IDBManager) {
        database.deleteReminder(channelId, epgStartTime)
    }

    fun registerAlarmHandler(handler: IReminderHandler) {
        handlers.push(handler)
    }

    /**
     * It pops whatever was pushed last, and an empty stack is ignored.
     */
    fun unRegisterLastAlarmHandler() {
        if (handlers.empty())
            return
        handlers.pop()
    }

    fun releaseReminderTask(){
        // This cancels the pending check. Scheduling resumes only with the next trigger, snooze or
        // insertion.
        reminderTimeHandler.removeCallbacksAndMessages(null)
    }

    internal fun getCurrentHandler(): IReminderHandler? {
        return if (handlers.isNotEmpty())
            handlers.peek()
        else
            null
    }

    internal fun insertReminderAndNotify(
        context: Context,
        reminderModel: ReminderModel,
        callback: SetReminderCallback?
    ) {
        DBManager.getInstance(context).insertReminder(reminderModel)
        callback?.onReminderAdded(reminderModel)
        // The recheck replaces the pending check with one computed from the current closest
        // reminders.
        checkForReminder(DBManager.getInstance(context))
    }
}
