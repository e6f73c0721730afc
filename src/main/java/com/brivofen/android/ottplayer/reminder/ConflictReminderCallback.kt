/*
 * Shows the "reminder added" toast and then runs the optional caller hook. It serves as the
 * callback when a reminder is forced over a conflicting one, so it does nothing on a conflict.
 */
package com.brivofen.android.ottplayer.reminder

import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.utils.ToastUtil

class ConflictReminderCallback(
    private val activity: FragmentActivity,
    private val onReminderAdded: (() -> Unit)?
) : ReminderHelper.SetReminderCallback {
    override fun onReminderAdded(reminder: ReminderModel) {
        ToastUtil.showStyledToastMessage(activity, activity.getString(R.string.reminder_added))
        onReminderAdded?.invoke()
    }

    override fun onReminderConflict(reminder: ReminderModel) {
    }

}
