/*
 * Re-arms every enabled stored alarm with the scheduler after a boot, clock change or time-zone
 * change; every other broadcast action is ignored.
 */
package com.ixdefen.earalarm.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) return
        AlarmStore.load(context).filter(Alarm::enabled).forEach { AlarmScheduler.schedule(context, it) }
    }
}
