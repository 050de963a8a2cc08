/*
 * Full-screen ringing screen that shows over the lock screen, wakes the display and keeps it on
 * while open. It reads the alarm id from its launch intent and offers snooze and stop buttons.
 * Either button sends that id with a matching action to AlarmActionReceiver and then closes the
 * screen, so the receiver does the actual alarm handling.
 */
package com.ixdefen.earalarm.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RingingActivity : ComponentActivity() {
    /**
     * Stays empty if the intent carries no alarm_id, and is then sent on as an empty id.
     */
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra("alarm_id").orEmpty()
        // API 27 added activity methods for showing over the lock screen and turning the screen
        // on; older versions set the matching window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Keeps the display from sleeping while this screen is shown, on every version.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Orange)) {
                Column(
                    Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
                    Arrangement.SpaceEvenly,
                    Alignment.CenterHorizontally,
                ) {
                    Text("⏰", color = Orange, style = MaterialTheme.typography.displayLarge)
                    Text("闹钟", color = Color.White, style = MaterialTheme.typography.headlineLarge)
                    // The time is read from the clock when the content is composed; nothing here
                    // refreshes it, so it does not tick while the screen stays open.
                    Text(
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                        color = Color.White,
                        style = MaterialTheme.typography.displayLarge,
                    )
                    Button(
                        { action("com.ixdefen.earalarm.android.SNOOZE") },
                        Modifier.fillMaxWidth().height(72.dp),
                        shape = RoundedCornerShape(36.dp),
                        content = snoozeButtonText,
                    )
                    Button(
                        { action("com.ixdefen.earalarm.android.STOP") },
                        Modifier.fillMaxWidth().height(72.dp),
                        shape = RoundedCornerShape(36.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Orange),
                        content = stopButtonText,
                    )
                }
            }
        }
    }

    private fun action(name: String) {
        // Only the action string tells the two buttons apart; the explicit intent goes straight to
        // AlarmActionReceiver with the same alarm_id either way.
        sendBroadcast(Intent(this, AlarmActionReceiver::class.java).setAction(name).putExtra("alarm_id", id))
        // Closing right after sending means the screen does not wait for the receiver to finish
        // its work.
        finish()
    }
}

/**
 * The nine minutes are fixed label text, not read from any value.
 */
private val snoozeButtonText: @Composable RowScope.() -> Unit = {
    Text("稍后提醒 · 9 分钟")
}

private val stopButtonText: @Composable RowScope.() -> Unit = {
    Text("停止", color = Color.Black)
}
