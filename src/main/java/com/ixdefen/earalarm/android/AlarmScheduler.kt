/*
 * Arms each alarm's RING broadcast with AlarmManager: exact where allowed, otherwise inexact.
 */
package com.ixdefen.earalarm.android

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import java.util.Calendar

object AlarmScheduler {
    fun schedule(context: Context, alarm: Alarm, at: Long = nextTrigger(alarm, System.currentTimeMillis())) {
        val manager = context.getSystemService(AlarmManager::class.java)!!
        val intent = alarmBroadcast(context, "com.ixdefen.earalarm.android.RING", alarm.id)
        if (exactAllowed(context)) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        }
    }

    fun cancel(context: Context, id: String) {
        context.getSystemService(AlarmManager::class.java)!!.cancel(alarmBroadcast(context, "com.ixdefen.earalarm.android.RING", id))
    }

    // Below Android 12 exact alarms need no grant, so they count as allowed; a missing
    // AlarmManager counts as not allowed.
    fun exactAllowed(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /**
     * The first hour:minute after now that falls on one of the alarm's days, or on any day when it
     * has none.
     */
    fun nextTrigger(alarm: Alarm, now: Long): Long {
        val time = Calendar.getInstance()
        time.timeInMillis = now
        time.set(Calendar.HOUR_OF_DAY, alarm.hour)
        time.set(Calendar.MINUTE, alarm.minute)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        while (time.timeInMillis <= now || alarm.days.isNotEmpty() && time.get(Calendar.DAY_OF_WEEK) !in alarm.days) {
            time.add(Calendar.DAY_OF_MONTH, 1)
        }
        return time.timeInMillis
    }
}
