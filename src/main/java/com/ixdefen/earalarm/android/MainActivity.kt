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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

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
