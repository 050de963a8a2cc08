package com.ixdefen.earalarm.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The nine minutes are fixed label text, not read from any value.
 */
private val snoozeButtonText: @Composable RowScope.() -> Unit = {
    Text("稍后提醒 · 9 分钟")
}

private val stopButtonText: @Composable RowScope.() -> Unit = {
    Text("停止", color = Color.Black)
}
