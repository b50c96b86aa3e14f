package com.dormeno.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Fired at the alarm time. Hands the ringing work to [AlarmRingService] as a
 * foreground service.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores any other action so only the fire broadcast starts ringing.
        if (intent.action != AlarmScheduler.ACTION_FIRE) return
        val id = intent.getLongExtra(AlarmScheduler.EXTRA_ALARM_ID, -1)
        // The -1 default marks a missing extra; without an id there is nothing to ring.
        if (id < 0) return

        val ring = Intent(context, AlarmRingService::class.java)
            .setAction(AlarmRingService.ACTION_RING)
            .putExtra(AlarmScheduler.EXTRA_ALARM_ID, id)
        // Hands off to a foreground service because a receiver's onReceive must finish quickly.
        ContextCompat.startForegroundService(context, ring)
    }
}
