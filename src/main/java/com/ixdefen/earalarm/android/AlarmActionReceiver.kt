/*
 * Handles RING from AlarmManager, and SNOOZE and STOP from the notification or RingingActivity.
 * Ringing is an insistent notification that opens RingingActivity; cancelling it stops the sound.
 */
package com.ixdefen.earalarm.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

/**
 * Every action finds its alarm by the alarm_id extra and uses id.hashCode() as the notification
 * id, so SNOOZE and STOP cancel the same notification that RING posted.
 */
class AlarmActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("alarm_id").orEmpty()
        val alarms = AlarmStore.load(context)
        // Null when no stored alarm has this id: RING then does nothing, and SNOOZE still cancels
        // the notification but arms nothing.
        val alarm = alarms.find { it.id == id }
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        when (intent.action) {
            "com.ixdefen.earalarm.android.RING" -> if (alarm != null) {
                notifications.notify(id.hashCode(), ringing(context, notifications, alarm))
                if (alarm.days.isEmpty()) {
                    // A one-shot alarm is switched off after it rings and is not armed again;
                    // every other stored alarm is saved unchanged.
                    AlarmStore.save(context, alarms.map { if (it.id == id) it.copy(enabled = false) else it })
                } else {
                    // Uses the default time from nextTrigger, taken after the ring time, so a
                    // Monday-only 07:00 alarm ringing at Monday 07:00 is next armed for the
                    // following Monday.
                    AlarmScheduler.schedule(context, alarm)
                }
            }
            "com.ixdefen.earalarm.android.SNOOZE" -> {
                notifications.cancel(id.hashCode())
                // Arms the same RING broadcast nine minutes from now, so a snooze at 07:00:30
                // rings again at 07:09:30.
                if (alarm != null) AlarmScheduler.schedule(context, alarm, System.currentTimeMillis() + 9 * 60_000)
            }
            "com.ixdefen.earalarm.android.STOP" -> notifications.cancel(id.hashCode())
        }
    }

    /**
     * Registers the "alarm" channel, which has high importance and the default alarm sound with
     * alarm usage, then builds the notification the caller posts under the alarm's id.
     */
    private fun ringing(context: Context, notifications: NotificationManager, alarm: Alarm): Notification {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val channel = NotificationChannel("alarm", "闹钟", NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        notifications.createNotificationChannel(channel)
        // The request code is the alarm id's hash, so each alarm gets its own screen intent, and
        // FLAG_UPDATE_CURRENT refreshes its alarm_id extra.
        val screen = PendingIntent.getActivity(
            context,
            alarm.id.hashCode(),
            Intent(context, RingingActivity::class.java).putExtra("alarm_id", alarm.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The full-screen intent and the content tap both open RingingActivity; the two action
        // broadcasts share the alarm's request code but differ in action, so they stay separate
        // PendingIntents.
        val notification = Notification.Builder(context, "alarm")
            .setSmallIcon(R.drawable.ic_earalarm_launcher)
            .setContentTitle("闹钟")
            .setContentText("%02d:%02d".format(alarm.hour, alarm.minute))
            .setCategory(Notification.CATEGORY_ALARM)
            .setFullScreenIntent(screen, true)
            .setContentIntent(screen)
            .addAction(Notification.Action.Builder(null, "稍后提醒", alarmBroadcast(context, "com.ixdefen.earalarm.android.SNOOZE", alarm.id)).build())
            .addAction(Notification.Action.Builder(null, "停止", alarmBroadcast(context, "com.ixdefen.earalarm.android.STOP", alarm.id)).build())
            .build()
        // Keeps the sound repeating until the notification is cancelled.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        return notification
    }
}

/**
 * A broadcast of the given action with alarm_id to AlarmActionReceiver; one request code per alarm id.
 */
fun alarmBroadcast(context: Context, action: String, id: String): PendingIntent = PendingIntent.getBroadcast(
    context,
    id.hashCode(),
    Intent(context, AlarmActionReceiver::class.java).setAction(action).putExtra("alarm_id", id),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
)
