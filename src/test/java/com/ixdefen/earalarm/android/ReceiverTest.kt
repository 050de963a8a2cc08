/*
 * Tests AlarmActionReceiver, RingingActivity, BootReceiver and AlarmScheduler.nextTrigger against
 * Robolectric shadows of AlarmManager and NotificationManager. send idles the main looper after
 * broadcasting, so the receiver has already run when the assertions check its effects. action aims
 * each broadcast at AlarmActionReceiver for alarm "a". ringing sets up the state that SNOOZE and
 * STOP start from: one stored one-shot alarm with its notification posted.
 */
package com.ixdefen.earalarm.android

import android.app.*
import android.content.Intent
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class ReceiverTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun action(name: String) =
        send(Intent(app, AlarmActionReceiver::class.java).setAction("com.ixdefen.earalarm.android.$name").putExtra("alarm_id", "a"))

    private fun ringing() {
        AlarmStore.save(app, listOf(Alarm("a", 6, 0, emptySet(), true)))
        action("RING")
        assertEquals(1, notifications.size())
    }

    @Test fun ringingPostsInsistentFullScreenNotificationAndRearms() {
        val weekly = Alarm("w", 7, 0, setOf(Calendar.MONDAY), true)
        listOf(Alarm("a", 6, 0, emptySet(), true), weekly).also { AlarmStore.save(app, it) }.forEach { AlarmScheduler.schedule(app, it) }
        // Delivers every armed RING broadcast, which has the same effect as both alarms coming
        // due.
        alarms.scheduledAlarms.forEach(alarms::fireAlarm)
        shadowOf(Looper.getMainLooper()).idle()
        // Looked up by the alarm id's hash, matching the id the receiver posts under.
        val posted = notifications.getNotification("a".hashCode())
        assertEquals(Notification.FLAG_INSISTENT, posted.flags and Notification.FLAG_INSISTENT)
        // The saved intent of the full-screen PendingIntent shows which activity it opens and with
        // which extra.
        val screen = shadowOf(posted.fullScreenIntent).savedIntent
        assertEquals(RingingActivity::class.java.name to "a", screen.component!!.className to screen.getStringExtra("alarm_id"))
        assertEquals(listOf("稍后提醒", "停止"), posted.actions.map { it.title })
        // In store order, one-shot "a" is switched off while weekly "w" stays on and remains the
        // only armed alarm.
        assertEquals(listOf(false, true), AlarmStore.load(app).map { it.enabled })
        assertEquals(listOf(AlarmScheduler.nextTrigger(weekly, System.currentTimeMillis())), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test fun ringingScreenShowsOverLockAndSendsSnooze() {
        ActivityScenario.launch<RingingActivity>(Intent(app, RingingActivity::class.java).putExtra("alarm_id", "a")).use {
            it.onActivity {
                assertTrue(shadowOf(it).showWhenLocked && shadowOf(it).turnScreenOn)
                assertNotEquals(0, it.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
            }
            rule.onNodeWithText("停止").assertExists()
            // The snooze broadcast is checked after the scenario closes, as the last intent the
            // app broadcast.
            rule.onNodeWithText("稍后提醒 · 9 分钟").performClick()
        }
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("com.ixdefen.earalarm.android.SNOOZE" to "a", sent.action to sent.getStringExtra("alarm_id"))
    }

    @Test fun snoozeStopsRingingAndRingsNineMinutesLater() {
        ringing()
        val now = System.currentTimeMillis()
        action("SNOOZE")
        assertTrue(notifications.allNotifications.isEmpty())
        // The one-second tolerance covers the clock moving between this read and the receiver's
        // own.
        assertEquals(now + 9 * 60_000.0, alarms.peekNextScheduledAlarm()!!.triggerAtTime.toDouble(), 1000.0)
    }

    @Test fun stopStopsRinging() {
        ringing()
        action("STOP")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun bootRearmsEnabledAlarmsOnly() {
        AlarmStore.save(app, listOf(Alarm("on", 6, 0, emptySet(), true), Alarm("off", 7, 0, emptySet(), false)))
        // A broadcast that is not boot-completed must arm nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Only the enabled alarm is armed.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test fun nextTriggerIsTheNextMatchingTime() {
        // 2026-12-16 08:00 is a Wednesday.
        val now = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 8, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val hour = 3_600_000L
        fun next(hourOfDay: Int, vararg days: Int) = AlarmScheduler.nextTrigger(Alarm("a", hourOfDay, 0, days.toSet(), true), now) - now
        // From Wednesday 08:00: 09:00 is later the same day, so 1 h. 07:00 has passed, so it moves
        // to the next day, 23 h. 08:00 today equals now, so it is not after now, and Monday is
        // five days on, 120 h.
        assertEquals(listOf(hour, 23 * hour, 5 * 24 * hour), listOf(next(9), next(7), next(8, Calendar.MONDAY)))
    }
}
