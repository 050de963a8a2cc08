/*
 * Hosts the alarm list and keeps scheduling in step with permissions. On creation it asks for
 * notification permission where needed, then shows AlarmHome in an orange theme. Each resume
 * checks the exact-alarm permission again, re-arms alarms when it turns from denied to allowed,
 * and bumps a revision counter that the UI can observe.
 */
package com.ixdefen.earalarm.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Starts false, so the first resume that finds exact alarms allowed also re-schedules every
     * enabled alarm.
     */
    private var exactAlarmAllowed = false
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Incremented on every resume; as Compose state, anything reading it recomposes after each
     * return to the app.
     */
    var appResumeRevision by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissionsIfNeeded()
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Orange, secondary = Orange)) {
                AlarmHome(this)
            }
        }
    }

    private fun requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        val allowed = AlarmScheduler.exactAllowed(this)
        // Re-arm enabled alarms once exact alarms become allowed.
        if (allowed && !exactAlarmAllowed) {
            AlarmStore.load(this).filter(Alarm::enabled).forEach { AlarmScheduler.schedule(this, it) }
        }
        exactAlarmAllowed = allowed
        appResumeRevision++
    }
}

/**
 * Each composable lambda lives in a top-level val, so every recomposition passes the same instance
 * instead of building a new one.
 */
private val titleText: @Composable () -> Unit = {
    Text("耳机闹钟")
}

/**
 * Screen readers announce this description, which repeats the permission title text.
 */
private val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, contentDescription = "提醒权限")
}

private val addIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = "新增闹钟", tint = Color.White)
}

/**
 * The ColumnScope receiver matches the content slot type of a Material3 Card.
 */
private val cardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(18.dp)) {
        Text("🎧  耳机闹钟", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text("到点持续响铃，可在锁屏通知上停止或稍后提醒。", color = Color.Gray)
    }
}

/**
 * The red background is drawn before the padding, so the rounded shape spans the full width and
 * only the icon and label are inset. Arrangement.End keeps them at the trailing edge.
 */
val swipeRowContent: @Composable RowScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(Color(0xFFE53935), RoundedCornerShape(20.dp))
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Delete, contentDescription = "删除", tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text("删除", color = Color.White)
    }
}

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
private val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("保存")
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text("完成")
}

private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

private val reminderPermissionText: @Composable () -> Unit = {
    Text("提醒权限")
}

private val notificationPermissionButtonText: @Composable RowScope.() -> Unit = {
    Text("开启通知权限")
}

private val exactAlarmButtonText: @Composable RowScope.() -> Unit = {
    Text("允许精确闹钟")
}

private val fullScreenAlarmButtonText: @Composable RowScope.() -> Unit = {
    Text("允许锁屏全屏提醒")
}

/**
 * RingingActivity's orange.
 */
val Orange = Color(0xFFFF8A24)

/**
 * Calendar DAY_OF_WEEK values in the order of weekDayNames.
 */
private val weekDays = (Calendar.MONDAY..Calendar.SATURDAY) + Calendar.SUNDAY

private const val weekDayNames = "一二三四五六日"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmHome(activity: MainActivity) {
    val alarms = remember { mutableStateOf(AlarmStore.load(activity)) }
    val editingId = remember { mutableStateOf<String?>(null) }
    val pickedHour = remember { mutableIntStateOf(7) }
    val pickedMinute = remember { mutableIntStateOf(0) }
    val pickedDays = remember { mutableStateOf(emptySet<Int>()) }
    val showEditor = remember { mutableStateOf(false) }
    val showPermissionSettings = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(titleText, actions = { IconButton({ showPermissionSettings.value = true }, content = settingsIcon) })
        },
        floatingActionButton = {
            FloatingActionButton(
                {
                    editingId.value = null
                    pickedHour.intValue = 7
                    pickedMinute.intValue = 0
                    pickedDays.value = emptySet()
                    showEditor.value = true
                },
                containerColor = Orange,
                content = addIcon,
            )
        },
    ) { padding ->
        val items = alarms.value
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Card(shape = RoundedCornerShape(20.dp), content = cardContent) }
            items(
                items.size,
                key = AlarmHomeItemKey({ (it as Alarm).id }, items),
                contentType = AlarmHomeItemContentType(AlarmHomeDefaultContentType, items),
            ) { index ->
                AlarmHomeItemContent(items, index, activity, alarms, editingId, pickedHour, pickedMinute, pickedDays, showEditor, showPermissionSettings)
            }
        }
    }
    if (showEditor.value) {
        val time = rememberTimePickerState(pickedHour.intValue, pickedMinute.intValue, is24Hour = true)
        AlertDialog(
            onDismissRequest = { showEditor.value = false },
            confirmButton = {
                TextButton(
                    {
                        val alarm = Alarm(editingId.value ?: UUID.randomUUID().toString(), time.hour, time.minute, pickedDays.value, true)
                        val current = alarmHomeAlarms(alarms)
                        alarmHomePersist(
                            activity,
                            alarms,
                            if (editingId.value == null) current + alarm else current.map { if (it.id == alarm.id) alarm else it },
                        )
                        AlarmScheduler.schedule(activity, alarm)
                        showEditor.value = false
                    },
                    content = saveButtonText,
                )
            },
            dismissButton = { TextButton({ showEditor.value = false }, content = cancelButtonText) },
            text = {
                Column {
                    TimePicker(time)
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        weekDays.forEachIndexed { i, day ->
                            FilledIconToggleButton(
                                day in pickedDays.value,
                                { on -> pickedDays.value = if (on) pickedDays.value + day else pickedDays.value - day },
                                Modifier.size(32.dp),
                            ) { Text(weekDayNames[i].toString()) }
                        }
                    }
                }
            },
        )
    }
    if (showPermissionSettings.value) {
        val packageUri = Uri.parse("package:" + activity.packageName)
        // Each settings page is offered while its permission is missing, read again after every resume.
        val pages = remember(activity.appResumeRevision) {
            listOfNotNull(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    .to(notificationPermissionButtonText).takeUnless { notificationsAllowed(activity) },
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri)
                    .to(exactAlarmButtonText).takeUnless { AlarmScheduler.exactAllowed(activity) },
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri).to(fullScreenAlarmButtonText)
                    .takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !activity.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent() },
            )
        }
        AlertDialog(
            onDismissRequest = { showPermissionSettings.value = false },
            confirmButton = { TextButton({ showPermissionSettings.value = false }, content = doneButtonText) },
            dismissButton = { TextButton({ showPermissionSettings.value = false }, content = closeButtonText) },
            title = reminderPermissionText,
            text = { Column { pages.forEach { (page, label) -> TextButton({ activity.startActivity(page) }, content = label) } } },
        )
    }
}

private fun notificationsAllowed(context: Context) =
    context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()

fun alarmHomeAlarms(alarms: MutableState<List<Alarm>>): List<Alarm> = alarms.value

fun alarmHomePersist(activity: MainActivity, alarms: MutableState<List<Alarm>>, list: List<Alarm>) {
    AlarmStore.save(activity, list)
    alarms.value = list
}

class AlarmHomeCardClick(
    private val alarm: Alarm,
    private val editingId: MutableState<String?>,
    private val pickedHour: MutableIntState,
    private val pickedMinute: MutableIntState,
    private val pickedDays: MutableState<Set<Int>>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Presets the editor from this alarm and opens it.
     */
    override fun invoke() {
        editingId.value = alarm.id
        pickedHour.intValue = alarm.hour
        pickedMinute.intValue = alarm.minute
        pickedDays.value = alarm.days
        showEditor.value = true
    }
}

/**
 * The card of one alarm: its time, its days and an on/off switch.
 */
fun AlarmHomeCardContent(
    alarm: Alarm,
    activity: MainActivity,
    alarms: MutableState<List<Alarm>>,
    showPermissionSettings: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().height(104.dp).padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("%02d:%02d".format(alarm.hour, alarm.minute), style = MaterialTheme.typography.headlineLarge)
            Text(
                when (alarm.days.size) {
                    0 -> "仅一次"
                    7 -> "每天"
                    else -> weekDays.indices.filter { weekDays[it] in alarm.days }.joinToString(" ") { "周" + weekDayNames[it] }
                },
                color = Color.Gray,
            )
        }
        Switch(alarm.enabled, { on ->
            val changed = alarm.copy(enabled = on)
            alarmHomePersist(activity, alarms, alarmHomeAlarms(alarms).map { if (it.id == alarm.id) changed else it })
            if (on) {
                AlarmScheduler.schedule(activity, changed)
                if (!AlarmScheduler.exactAllowed(activity) || !notificationsAllowed(activity)) showPermissionSettings.value = true
            } else {
                AlarmScheduler.cancel(activity, alarm.id)
            }
        })
    }
}
