/*
 * Drives MainActivity under Robolectric with Compose test actions, then checks the list stored
 * through AlarmStore and the next alarm on the shadow AlarmManager. seed has to come before any
 * screen action, because it recreates the activity so that the stored list is shown. resume moves
 * the activity through STARTED back to RESUMED, which is how the tests make the screen read
 * permissions again. setCanScheduleExactAlarms decides whether AlarmScheduler arms exact or
 * inexact alarms.
 */
package com.ixdefen.earalarm.android

import android.Manifest
import android.app.*
import android.provider.Settings.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle.State
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager.*
import java.util.Calendar.*

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity
    // Read again on each access; null when no alarm is armed.
    private val armed get() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    private val stored get() = AlarmStore.load(app)

    /** Stores the alarms and starts the app again, so that it lists them. */
    private fun seed(alarm: Alarm) {
        AlarmStore.save(app, listOf(alarm))
        // The rule has already launched the activity with an empty store, so it must be recreated
        // to list the new alarm.
        rule.activityRule.scenario.recreate()
    }

    private fun resume() = rule.activityRule.scenario.moveToState(State.STARTED).moveToState(State.RESUMED)

    @Test fun opensHomeAndAsksForNotifications() {
        seed(Alarm("a", 6, 5, emptySet(), true))
        // single() fails unless exactly one permission was requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).lastRequestedPermission.requestedPermissions.single())
        listOf("耳机闹钟", "🎧  耳机闹钟", "06:05", "仅一次").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithContentDescription("提醒权限").assertIsDisplayed()
    }

    @Test fun addsAlarmAndCancelChangesNothing() {
        rule.onNodeWithContentDescription("新增闹钟").performClick()
        rule.onNodeWithText("取消").performClick()
        assertEquals(emptyList<Alarm>(), stored)
        rule.onNodeWithContentDescription("新增闹钟").performClick()
        rule.onNodeWithText("一").performClick()
        rule.onNodeWithText("保存").performClick()
        // The id is generated, so it is taken from the stored entry; the new alarm defaults to
        // 07:00, and tapping "一" adds MONDAY.
        assertEquals(listOf(Alarm(stored[0].id, 7, 0, setOf(MONDAY), true)), stored)
        assertNotNull(armed)
        rule.onNodeWithText("周一").assertIsDisplayed()
    }

    @Test fun editsAlarmUnderItsId() {
        seed(Alarm("a", 8, 30, setOf(WEDNESDAY), false))
        rule.onNodeWithText("08:30").performClick()
        rule.onNodeWithText("三").assertIsOn()
        rule.onNodeWithText("日").performClick()
        rule.onNodeWithText("保存").performClick()
        // Keeps id "a", adds SUNDAY to WEDNESDAY and enables the alarm, even though it was stored
        // disabled.
        assertEquals(listOf(Alarm("a", 8, 30, setOf(WEDNESDAY, SUNDAY), true)), stored)
        assertNotNull(armed)
    }

    @Test fun switchArmsCancelsAndAsksForMissingPermission() {
        setCanScheduleExactAlarms(false)
        seed(Alarm("a", 8, 0, emptySet(), false))
        rule.onNode(isToggleable()).performClick()
        // With exact alarms denied, the armed alarm must have a window, which shows the inexact
        // path was taken.
        assertTrue(stored[0].enabled && armed!!.windowLengthMs != WINDOW_EXACT)
        rule.onNodeWithText("允许精确闹钟").assertIsDisplayed()
        rule.onNodeWithText("关闭").performClick()
        rule.onNode(isToggleable()).performClick()
        // The second toggle both disables the stored alarm and cancels its armed RING.
        assertFalse(stored[0].enabled || armed != null)
    }

    @Test fun swipeDeletesAlarm() {
        seed(Alarm("a", 8, 0, emptySet(), true))
        // Armed by hand so the test can see that the swipe cancels it.
        AlarmScheduler.schedule(app, stored[0])
        rule.onNodeWithText("08:00").performTouchInput { swipeLeft() }
        rule.onNodeWithText("08:00").assertDoesNotExist()
        assertTrue(stored.isEmpty() && armed == null)
    }

    @Test fun permissionDialogOpensSettingsAndRereadsOnResume() {
        setCanScheduleExactAlarms(false)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        rule.onNodeWithContentDescription("提醒权限").performClick()
        mapOf(
            "开启通知权限" to ACTION_APP_NOTIFICATION_SETTINGS,
            "允许精确闹钟" to ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "允许锁屏全屏提醒" to ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        ).forEach { (button, action) ->
            rule.onNodeWithText(button).performClick()
            // Each button must start a settings screen with its own action.
            assertEquals(action, shadowOf(app).nextStartedActivity.action)
        }
        setCanScheduleExactAlarms(true)
        resume()
        rule.onNodeWithText("允许精确闹钟").assertDoesNotExist()
        rule.onNodeWithText("完成").performClick()
        rule.onNodeWithText("开启通知权限").assertDoesNotExist()
    }

    @Test fun resumeRearmsOnceExactAlarmsAreAllowed() {
        setCanScheduleExactAlarms(false)
        seed(Alarm("a", 8, 0, emptySet(), true))
        // This resume is expected to raise appResumeRevision by exactly one and re-arm the alarm
        // as exact.
        val revision = app.appResumeRevision
        assertNull(armed)
        setCanScheduleExactAlarms(true)
        resume()
        assertEquals(WINDOW_EXACT, armed!!.windowLengthMs)
        assertEquals(revision + 1, app.appResumeRevision)
    }
}
