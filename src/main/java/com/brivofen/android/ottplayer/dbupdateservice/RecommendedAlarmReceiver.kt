/*
 * Broadcast receiver that keeps the recommended-content refresh scheduled. On boot completion or
 * the custom reschedule action, it sets one exact alarm that starts UpdateRecommendedDBService.
 * The alarm time is about five hours ahead, with the minute randomised. Request code 0 with
 * FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new schedule replaces the previous
 * alarm.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.Calendar
import java.util.Random

const val RESCHEDULE_RECOMMENDED_ALARM = "reschedule_recommended_alarm"

class RecommendedAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        // Ignores any other action and does nothing when the context is null.
        if ((action == Intent.ACTION_BOOT_COMPLETED || action == RESCHEDULE_RECOMMENDED_ALARM) && context != null) {
            scheduleAlarm(context)
        }
    }

    private fun scheduleAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val updateRecommendedPendingIntent =
            PendingIntent.getService(context, 0, Intent(context, UpdateRecommendedDBService::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val calendar = Calendar.getInstance()
        val random = Random()
        calendar.add(Calendar.HOUR_OF_DAY, 5)
        // The minute is replaced, not added. At 14:20, adding five hours gives 19:20. A random
        // minute of 7 then gives 19:07, so the delay ranges from 4h40m to 5h39m. Seconds are kept.
        calendar.set(Calendar.MINUTE, random.nextInt(60))
        // RTC does not wake the device, so the alarm fires when the device next wakes after that
        // time.
        alarmManager.setExact(AlarmManager.RTC, calendar.timeInMillis, updateRecommendedPendingIntent)
    }
}
