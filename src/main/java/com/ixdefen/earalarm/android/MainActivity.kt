/*
 * Hosts the alarm list and keeps scheduling in step with permissions. On creation it asks for
 * notification permission where needed, then shows AlarmHome in an orange theme. Each resume
 * checks the exact-alarm permission again, re-arms alarms when it turns from denied to allowed,
 * and bumps a revision counter that the UI can observe.
 */
package com.ixdefen.earalarm.android

import android.Manifest
import android.app.AlarmManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
        // Below Android 12 exact alarms need no grant, so they count as allowed; a missing
        // AlarmManager counts as not allowed.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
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
